// Stand-in for Kotlin's ArraysKt.copyInto(byte[]): z(destinationOffset, startIndex, endIndex, source, destination).
package p4;

public final class f_2 {
    private f_2() {
    }

    public static byte[] z(int destinationOffset, int startIndex, int endIndex, byte[] source, byte[] destination) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
        return destination;
    }
}
