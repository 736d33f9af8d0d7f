// Stand-in for the host's OLAP reader metadata builder that reads dimension members as text.
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
