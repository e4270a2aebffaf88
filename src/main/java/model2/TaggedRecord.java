/*
 * Mutable holder pairing a label with boxed start and end times; the public fields let direct
 * access and getters diverge in no way, and each may be null.
 */
package model2;

public class  TaggedRecord {
    public Long startTime;
    public String label;
    public Long endTime;
    public TaggedRecord(Long startTime, String label, Long endTime) {
        this.startTime = startTime;
        this.label = label;
        this.endTime = endTime;
    }
    public Long getStartTime() {
        return startTime;
    }
    public String getLabel() {
        return label;
    }
    public Long getEndTime() {
        return endTime;
    }
}
