package bluetooth.reader;

import java.util.Set;
import java.util.UUID;

/**
 * GATT UUIDs and buffer size used when connecting a BLE reader.
 * <p>
 * Instances are created with {@link GattProfile.GattProfileBuilder}.
 *
 * @see GattProfile.GattProfileBuilder
 */
public class GattProfile {

    /**
     * Fields are public, so build() checks them again even though the constructor takes the
     * service set. maxBufferSize defaults to 0 when the setter is never called.
     */
    public static class GattProfileBuilder {
        public Set<UUID> serviceUuids;
        public int maxBufferSize;
        public UUID readUuid;
        public UUID writeUuid;
        public UUID powerUuid;
        public UUID connUuid;

        public GattProfileBuilder(Set<UUID> serviceUuids) {
            this.serviceUuids = serviceUuids;
        }

        /**
         * Build the profile with specifications by setters.
         *
         * @return profile.
         * @throws IllegalArgumentException if serviceUUID, readUUID, writeUUID, powerUUID or connUUID
         *                                  is not set or maxCharacteristicBufferSize currently
         *                                  is negative.
         */
        public GattProfile build() {
            // The checks run in this order, so the message names only the first missing UUID.
            if (serviceUuids == null) {
                throw new IllegalArgumentException("serviceUUID must be set");
            }
            if (readUuid == null) {
                throw new IllegalArgumentException("readUUID must be set");
            }
            if (writeUuid == null) {
                throw new IllegalArgumentException("writeUUID must be set");
            }
            if (powerUuid == null) {
                throw new IllegalArgumentException("powerUUID must be set");
            }
            if (connUuid == null) {
                throw new IllegalArgumentException("connUUID must be set");
            }
            // Zero passes, so an unset buffer size builds a valid profile.
            if (maxBufferSize < 0) {
                throw new IllegalArgumentException("maxCharacteristicBuffer shouldn't be negative");
            }
            // The service set is passed by reference; the profile shares it with the builder.
            return new GattProfile(serviceUuids, readUuid, writeUuid, powerUuid, connUuid, maxBufferSize);
        }

        /**
         * @param maxBufferSize Integer value.
         * Currently this value should NOT be negative or it will cause error when build.
         * @return builder
         */
        public GattProfileBuilder setMaxBufferSize(int maxBufferSize) {
            this.maxBufferSize = maxBufferSize;
            return this;
        }

        /**
         * @param powerUuid UUID of power characteristic
         * @return builder
         */
        public GattProfileBuilder setPowerUuid(UUID powerUuid) {
            this.powerUuid = powerUuid;
            return this;
        }

        /**
         * @param readUuid UUID of read characteristic
         * @return builder
         */
        public GattProfileBuilder setReadUuid(UUID readUuid) {
            this.readUuid = readUuid;
            return this;
        }

        /**
         * @param writeUuid UUID of write characteristic
         * @return builder
         */
        public GattProfileBuilder setWriteUuid(UUID writeUuid) {
            this.writeUuid = writeUuid;
            return this;
        }

        /**
         * @param setConnUuid UUID of connection characteristic
         * @return builder
         */
        public GattProfileBuilder setConnUuid(UUID setConnUuid) {
            this.connUuid = setConnUuid;
            return this;
        }
    }

    /**
     * ServiceUUID to read services.
     */
    public Set<UUID> serviceUuids;
    public UUID readUuid;
    public UUID writeUuid;
    public UUID powerUuid;
    public UUID connUuid;
    public int maxBufferSize;

    /**
     * Constructor of GattProfile
     *
     * @param serviceUuids
     * @param readUuid
     * @param writeUuid
     * @param powerUuid
     * @param connUuid
     * @param maxBufferSize
     */
    public GattProfile(Set<UUID> serviceUuids, UUID readUuid, UUID writeUuid, UUID powerUuid, UUID connUuid, int maxBufferSize) {
        // The constructor does no validation. Only build() rejects null UUIDs and negative sizes.
        super();
        this.serviceUuids = serviceUuids;
        this.readUuid = readUuid;
        this.writeUuid = writeUuid;
        this.powerUuid = powerUuid;
        this.connUuid = connUuid;
        // this.maxBufferSize is the parameter value of maxCharacteristicBufferSize
        this.maxBufferSize = maxBufferSize;
    }

    public UUID getConnUuid() {
        return connUuid;
    }

    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    public UUID getPowerUuid() {
        return powerUuid;
    }

    public UUID getReadUuid() {
        return readUuid;
    }

    public Set<UUID> getServiceUuids() {
        return serviceUuids;
    }

    public UUID getWriteUuid() {
        return writeUuid;
    }
}
