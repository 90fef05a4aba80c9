// Stand-in for an unidentified library's monitor type (obfuscated k7.c), a parameter of k7.b_2.b.
package k7;

public interface c_2 {
}
