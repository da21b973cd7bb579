/*
 * Mutable holder for the segment metadata of a PDF417 symbol: file identity, sender, addressee,
 * segment position, file name, size, timestamp and checksum. Setters fill the fields, and only
 * fileId and lastSegment can be read back through this class.
 */
package barcode;

public final class PdfMetadata {
    private String fileId;
    private String sender;
    private String addressee;
    private int segmentIndex;
    /**
     * segmentCount, fileSize, timestamp and checksum start at -1 until a setter assigns them.
     * segmentIndex starts at 0 and lastSegment at false.
     */
    private int segmentCount = -1;
    private String fileName;
    private long fileSize = -1;
    private int[] optionalData;
    private long timestamp = -1;
    private int checksum = -1;
    private boolean lastSegment;

    public String getFileId() {
        return fileId;
    }

    public boolean isLastSegment() {
        return lastSegment;
    }

    public void setAddressee(String addressee) {
        this.addressee = addressee;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLastSegment(boolean lastSegment) {
        this.lastSegment = lastSegment;
    }

    @Deprecated
    public void setOptionalData(int[] optionalData) {
        this.optionalData = optionalData;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
