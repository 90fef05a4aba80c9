// Stand-in for an unidentified library's logger type (obfuscated k7.e), a parameter of k7.b_2.b.
package k7;

public interface e_2 {
}
