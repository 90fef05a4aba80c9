// Stand-in for an unidentified library's handler interface (obfuscated k7.b) that NoOpHandler implements.
package k7;

public interface b_2 {
    void b(c_2 monitor, e_2 logger);

    void a();

    void d();

    void e();

    void terminate();
}
