// Stand-in for the media library's player interface.
package v0;

public interface o_2 {
}
