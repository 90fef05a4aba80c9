// Stand-in for the R8-merged sink library's context object handed to each sink.
package sink;

public class SinkContext {
}
