// Stand-in for emoji2's MetadataRepo, the loaded emoji metadata passed to the load callback.
package androidx.emoji2.text;

public class MetadataRepo {
}
