/*
 * FlowMark is a tagged union holding either a Tos or a V6Mark; a byte discriminator records which
 * one is active. Each setter changes the tag and the stored object together. Each getter refuses
 * to read the inactive arm. In the parcel, each union takes 12 bytes: the tag byte is at offset 0
 * and the active member writes or reads itself starting at offset 4. Vector helpers pack elements
 * at a 12-byte stride in a child buffer under a 16-byte header.
 */
package vendor.qti.latency.V2_2;

import android.os.HidlSupport;
import android.os.HwBlob;
import android.os.HwParcel;

import java.util.ArrayList;
import java.util.Objects;

public final class FlowMark {
    /**
     * Tag values for the union. getName only feeds error messages and returns "Unknown" for any
     * other byte.
     */
    public static final class hidl_discriminator {
        public static final byte tos = 0;
        public static final byte v6 = 1;

        public static final String getName(byte o) {
            switch (o) {
                case tos:
                    return "tos";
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
     * object holds the active member, and discriminator says which arm it is. The default tag 0 is
     * the tos arm, which matches the Tos the constructor creates.
     */
    private Object object = null;
    private byte discriminator = 0;

    public FlowMark() {
        this.object = new Tos();
    }

    /**
     * This switches the union to the tos arm and stores the reference as given. null is accepted
     * here and later returned by tos().
     */
    public void tos(Tos o) {
        this.discriminator = hidl_discriminator.tos;
        this.object = o;
    }

    /**
     * Reading the wrong arm throws IllegalStateException. A null member is returned as is. If the
     * tag is right but the object has the wrong type, an Error is thrown instead.
     */
    public Tos tos() {
        if (this.discriminator != hidl_discriminator.tos) {
            String className = this.object != null ? this.object.getClass().getName() : "null";
            throw new IllegalStateException("Read access to inactive union components is disallowed. Discriminator value is " + this.discriminator + " (corresponding to " + hidl_discriminator.getName(this.discriminator) + "), and hidl_o is of type " + className + ".");
        } else if (this.object == null || Tos.class.isInstance(this.object)) {
            return (Tos) this.object;
        } else {
            throw new Error("Union is in a corrupted state.");
        }
    }

    public void v6(V6Mark o) {
        this.discriminator = hidl_discriminator.v6;
        this.object = o;
    }

    public V6Mark v6() {
        if (this.discriminator != hidl_discriminator.v6) {
            String className = this.object != null ? this.object.getClass().getName() : "null";
            throw new IllegalStateException("Read access to inactive union components is disallowed. Discriminator value is " + this.discriminator + " (corresponding to " + hidl_discriminator.getName(this.discriminator) + "), and hidl_o is of type " + className + ".");
        } else if (this.object == null || V6Mark.class.isInstance(this.object)) {
            return (V6Mark) this.object;
        } else {
            throw new Error("Union is in a corrupted state.");
        }
    }

    public byte getDiscriminator() {
        return this.discriminator;
    }

    /**
     * Equality needs the exact class FlowMark, the same tag and a deep match of the member; a
     * subclass instance never compares equal.
     */
    public final boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (otherObject == null) {
            return false;
        }
        if (otherObject.getClass() != FlowMark.class) {
            return false;
        }
        FlowMark other = (FlowMark) otherObject;
        if (this.discriminator != other.discriminator || !HidlSupport.deepEquals(this.object, other.object)) {
            return false;
        }
        return true;
    }

    /**
     * The hash combines the member's deep hash with the tag, using the same two inputs that equals
     * compares.
     */
    public final int hashCode() {
        return Objects.hash(HidlSupport.deepHashCode(this.object), Objects.hashCode(this.discriminator));
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // Printing goes through the checked getters. An unknown tag throws an Error rather than
        // producing text.
        switch (this.discriminator) {
            case hidl_discriminator.tos:
                builder.append(".tos = ");
                builder.append(tos());
                break;
            case hidl_discriminator.v6:
                builder.append(".v6 = ");
                builder.append(v6());
                break;
            default:
                throw new Error("Unknown union discriminator (value: " + this.discriminator + ").");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * A single union is read as a 12-byte top-level buffer and decoded from offset 0.
     */
    public final void readFromParcel(HwParcel parcel) {
        HwBlob blob = parcel.readBuffer(12);
        readEmbeddedFromParcel(parcel, blob, 0);
    }

    /**
     * The header is 16 bytes, with the element count at offset 8. The elements sit in an embedded
     * child buffer of count × 12 bytes, and element i is decoded at offset i × 12, so three marks
     * span 36 bytes at offsets 0, 12 and 24.
     */
    public static final ArrayList<FlowMark> readVectorFromParcel(HwParcel parcel) {
        ArrayList<FlowMark> _hidl_vec = new ArrayList<>();
        HwBlob _hidl_blob = parcel.readBuffer(16);
        int _hidl_vec_size = _hidl_blob.getInt32(8);
        HwBlob childBlob = parcel.readEmbeddedBuffer(_hidl_vec_size * 12, _hidl_blob.handle(), 0, true);
        _hidl_vec.clear();
        for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; _hidl_index_0++) {
            FlowMark _hidl_vec_element = new FlowMark();
            _hidl_vec_element.readEmbeddedFromParcel(parcel, childBlob, _hidl_index_0 * 12);
            _hidl_vec.add(_hidl_vec_element);
        }
        return _hidl_vec;
    }

    public final void readEmbeddedFromParcel(HwParcel parcel, HwBlob _hidl_blob, long _hidl_offset) {
        byte flowMarkDiscriminator = _hidl_blob.getInt8(0 + _hidl_offset);
        // The tag is stored before the switch. An unknown tag therefore stays in discriminator,
        // with object unchanged, when the IllegalStateException is thrown.
        this.discriminator = flowMarkDiscriminator;
        switch (flowMarkDiscriminator) {
            case hidl_discriminator.tos:
                // A fresh member is created before it decodes itself, so the result never shares
                // an object with the previous state.
                this.object = new Tos();
                ((Tos) this.object).readEmbeddedFromParcel(parcel, _hidl_blob, 4 + _hidl_offset);
                return;
            case hidl_discriminator.v6:
                this.object = new V6Mark();
                ((V6Mark) this.object).readEmbeddedFromParcel(parcel, _hidl_blob, 4 + _hidl_offset);
                return;
            default:
                throw new IllegalStateException("Unknown union discriminator (value: " + this.discriminator + ").");
        }
    }

    /**
     * Writing mirrors readFromParcel: a 12-byte blob is filled from offset 0 and then sent.
     */
    public final void writeToParcel(HwParcel parcel) {
        HwBlob _hidl_blob = new HwBlob(12);
        writeEmbeddedToBlob(_hidl_blob, 0);
        parcel.writeBuffer(_hidl_blob);
    }

    /**
     * The header stores the count at offset 8 and false at offset 12. The child blob is attached
     * at offset 0 only after every element has been written into it at i × 12.
     */
    public static final void writeVectorToParcel(HwParcel parcel, ArrayList<FlowMark> _hidl_vec) {
        HwBlob _hidl_blob = new HwBlob(16);
        int _hidl_vec_size = _hidl_vec.size();
        _hidl_blob.putInt32(8, _hidl_vec_size);
        _hidl_blob.putBool(12, false);
        HwBlob childBlob = new HwBlob(_hidl_vec_size * 12);
        for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; _hidl_index_0++) {
            _hidl_vec.get(_hidl_index_0).writeEmbeddedToBlob(childBlob, _hidl_index_0 * 12);
        }
        _hidl_blob.putBlob(0, childBlob);
        parcel.writeBuffer(_hidl_blob);
    }

    public final void writeEmbeddedToBlob(HwBlob _hidl_blob, long _hidl_offset) {
        // The tag byte goes in first. The member is then fetched through its checked getter and
        // written at offset 4. An unknown tag throws an Error after the tag byte is already in the
        // blob.
        _hidl_blob.putInt8(0 + _hidl_offset, this.discriminator);
        switch (this.discriminator) {
            case hidl_discriminator.tos:
                tos().writeEmbeddedToBlob(_hidl_blob, 4 + _hidl_offset);
                return;
            case hidl_discriminator.v6:
                v6().writeEmbeddedToBlob(_hidl_blob, 4 + _hidl_offset);
                return;
            default:
                throw new Error("Unknown union discriminator (value: " + this.discriminator + ").");
        }
    }
}
