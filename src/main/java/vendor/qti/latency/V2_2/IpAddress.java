/*
 * IpAddress is a tagged union holding an address as raw bytes: 4 for v4 or 16 for v6, chosen by a
 * byte discriminator. In the parcel, each union takes 17 bytes: the tag at offset 0, then the
 * address bytes from offset 1. The buffer is sized for the larger member, so a v4 address uses
 * only bytes 1 to 4. Lengths are not checked when stored; they are checked only when the union is
 * written out.
 */
package vendor.qti.latency.V2_2;

import android.os.HidlSupport;
import android.os.HwBlob;
import android.os.HwParcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class IpAddress {
    /**
     * Tag values for the union. getName is only used in error messages and returns "Unknown" for
     * anything else.
     */
    public static final class hidl_discriminator {
        public static final byte v4 = 0;
        public static final byte v6 = 1;

        public static final String getName(byte o) {
            switch (o) {
                case v4:
                    return "v4";
                case v6:
                    return "v6";
                default:
                    return "Unknown";
            }
        }

        private hidl_discriminator() {
        }
    }

    /**
     * object holds the active byte array, and discriminator tells which arm it is. The default tag
     * 0 is v4, which matches the 4-byte array from the constructor.
     */
    private Object object = null;
    private byte discriminator = 0;

    /**
     * The default state is v4 with four zero bytes.
     */
    public IpAddress() {
        this.object = new byte[4];
    }

    /**
     * The array is stored as given, with no length check. A v4 array of the wrong length is only
     * rejected when it is written to a blob.
     */
    public void v4(byte[] o) {
        this.discriminator = hidl_discriminator.v4;
        this.object = o;
    }

    /**
     * The getter returns the stored array itself, so changing its bytes changes the union. Reading
     * the wrong arm throws IllegalStateException.
     */
    public byte[] v4() {
        if (this.discriminator != hidl_discriminator.v4) {
            String className = this.object != null ? this.object.getClass().getName() : "null";
            throw new IllegalStateException("Read access to inactive union components is disallowed. Discriminator value is " + this.discriminator + " (corresponding to " + hidl_discriminator.getName(this.discriminator) + "), and hidl_o is of type " + className + ".");
        } else if (this.object == null || byte[].class.isInstance(this.object)) {
            return (byte[]) this.object;
        } else {
            throw new Error("Union is in a corrupted state.");
        }
    }

    public void v6(byte[] o) {
        this.discriminator = hidl_discriminator.v6;
        this.object = o;
    }

    public byte[] v6() {
        if (this.discriminator != hidl_discriminator.v6) {
            String className = this.object != null ? this.object.getClass().getName() : "null";
            throw new IllegalStateException("Read access to inactive union components is disallowed. Discriminator value is " + this.discriminator + " (corresponding to " + hidl_discriminator.getName(this.discriminator) + "), and hidl_o is of type " + className + ".");
        } else if (this.object == null || byte[].class.isInstance(this.object)) {
            return (byte[]) this.object;
        } else {
            throw new Error("Union is in a corrupted state.");
        }
    }

    public byte getDiscriminator() {
        return this.discriminator;
    }

    /**
     * Equality needs the exact class, the same tag and deep equality of the byte arrays. Two v4
     * addresses with the same bytes but different array objects compare equal.
     */
    public final boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (otherObject == null) {
            return false;
        }
        if (otherObject.getClass() != IpAddress.class) {
            return false;
        }
        IpAddress other = (IpAddress) otherObject;
        if (this.discriminator != other.discriminator || !HidlSupport.deepEquals(this.object, other.object)) {
            return false;
        }
        return true;
    }

    /**
     * The hash combines the array's deep hash with the tag, matching what equals compares.
     */
    public final int hashCode() {
        return Objects.hash(HidlSupport.deepHashCode(this.object), Objects.hashCode(this.discriminator));
    }

    /**
     * Arrays.toString prints Java's signed bytes, so an address byte of 192 appears as -64.
     */
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        switch (this.discriminator) {
            case hidl_discriminator.v4:
                builder.append(".v4 = ");
                builder.append(Arrays.toString(v4()));
                break;
            case hidl_discriminator.v6:
                builder.append(".v6 = ");
                builder.append(Arrays.toString(v6()));
                break;
            default:
                throw new Error("Unknown union discriminator (value: " + this.discriminator + ").");
        }
        builder.append("}");
        return builder.toString();
    }

    public final void readFromParcel(HwParcel parcel) {
        // 17 bytes: 1 tag byte plus room for the 16-byte v6 address.
        HwBlob blob = parcel.readBuffer(17);
        readEmbeddedFromParcel(parcel, blob, 0);
    }

    /**
     * The header is 16 bytes, with the count at offset 8. The elements are packed at a 17-byte
     * stride with no padding, so two addresses take 34 bytes and the second starts at offset 17.
     */
    public static final ArrayList<IpAddress> readVectorFromParcel(HwParcel parcel) {
        ArrayList<IpAddress> _hidl_vec = new ArrayList<>();
        HwBlob _hidl_blob = parcel.readBuffer(16);
        int _hidl_vec_size = _hidl_blob.getInt32(8);
        HwBlob childBlob = parcel.readEmbeddedBuffer(_hidl_vec_size * 17, _hidl_blob.handle(), 0, true);
        _hidl_vec.clear();
        for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; _hidl_index_0++) {
            IpAddress _hidl_vec_element = new IpAddress();
            _hidl_vec_element.readEmbeddedFromParcel(parcel, childBlob, _hidl_index_0 * 17);
            _hidl_vec.add(_hidl_vec_element);
        }
        return _hidl_vec;
    }

    public final void readEmbeddedFromParcel(HwParcel parcel, HwBlob _hidl_blob, long _hidl_offset) {
        byte ipAddressDiscriminator = _hidl_blob.getInt8(0 + _hidl_offset);
        // The tag is stored before the switch. An unknown tag therefore remains in discriminator,
        // with the old array kept, when the exception is thrown.
        this.discriminator = ipAddressDiscriminator;
        switch (ipAddressDiscriminator) {
            case hidl_discriminator.v4:
                // A v4 address copies only 4 bytes starting at offset 1. The rest of the 17-byte
                // slot is ignored.
                this.object = new byte[4];
                _hidl_blob.copyToInt8Array(1 + _hidl_offset, (byte[]) this.object, 4);
                return;
            case hidl_discriminator.v6:
                // A v6 address fills the slot: 16 bytes from offset 1 end exactly at byte 17.
                this.object = new byte[16];
                _hidl_blob.copyToInt8Array(1 + _hidl_offset, (byte[]) this.object, 16);
                return;
            default:
                throw new IllegalStateException("Unknown union discriminator (value: " + this.discriminator + ").");
        }
    }

    public final void writeToParcel(HwParcel parcel) {
        // A single union is written into a fresh 17-byte blob at offset 0.
        HwBlob _hidl_blob = new HwBlob(17);
        writeEmbeddedToBlob(_hidl_blob, 0);
        parcel.writeBuffer(_hidl_blob);
    }

    /**
     * The header holds the count at offset 8 and false at offset 12. The child blob of count × 17
     * bytes is attached at offset 0 after every element has been written into it.
     */
    public static final void writeVectorToParcel(HwParcel parcel, ArrayList<IpAddress> _hidl_vec) {
        HwBlob _hidl_blob = new HwBlob(16);
        int _hidl_vec_size = _hidl_vec.size();
        _hidl_blob.putInt32(8, _hidl_vec_size);
        _hidl_blob.putBool(12, false);
        HwBlob childBlob = new HwBlob(_hidl_vec_size * 17);
        for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; _hidl_index_0++) {
            _hidl_vec.get(_hidl_index_0).writeEmbeddedToBlob(childBlob, _hidl_index_0 * 17);
        }
        _hidl_blob.putBlob(0, childBlob);
        parcel.writeBuffer(_hidl_blob);
    }

    public final void writeEmbeddedToBlob(HwBlob _hidl_blob, long _hidl_offset) {
        // The tag byte is written before the length check. A rejected array therefore leaves the
        // tag already in the blob.
        _hidl_blob.putInt8(0 + _hidl_offset, this.discriminator);
        switch (this.discriminator) {
            case hidl_discriminator.v4:
                long _hidl_array_offset = 1 + _hidl_offset;
                byte[] _hidl_array_item = v4();
                // A null array, or a v4 array that is not exactly 4 bytes, throws
                // IllegalArgumentException. For example, a 16-byte array set through v4() fails
                // here.
                if (_hidl_array_item == null || _hidl_array_item.length != 4) {
                    throw new IllegalArgumentException("Array element is not of the expected length");
                }
                _hidl_blob.putInt8Array(_hidl_array_offset, _hidl_array_item);
                return;
            case hidl_discriminator.v6:
                long _hidl_array_offset2 = 1 + _hidl_offset;
                byte[] _hidl_array_item2 = v6();
                // A v6 array must be exactly 16 bytes. Any other length, or null, throws before
                // anything is copied.
                if (_hidl_array_item2 == null || _hidl_array_item2.length != 16) {
                    throw new IllegalArgumentException("Array element is not of the expected length");
                }
                _hidl_blob.putInt8Array(_hidl_array_offset2, _hidl_array_item2);
                return;
            default:
                throw new Error("Unknown union discriminator (value: " + this.discriminator + ").");
        }
    }
}
