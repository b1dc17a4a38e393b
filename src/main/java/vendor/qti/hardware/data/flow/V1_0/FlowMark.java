/*
 * A HIDL tagged union holding either a Tos or a V6Mark; hidl_d records which member is active, and
 * hidl_o holds the member object. Setters switch the active member, and each getter throws
 * IllegalStateException when the other member is active, so callers check getDiscriminator first.
 * Each value takes 12 bytes in a blob, with the discriminator byte at offset 0 and the member at
 * offset 4. Vectors use a 16-byte header whose int32 at offset 8 is the element count, plus a
 * child buffer of count × 12 bytes.
 */
package vendor.qti.hardware.data.flow.V1_0;

import android.os.HidlSupport;
import android.os.HwBlob;
import android.os.HwParcel;

import java.util.ArrayList;
import java.util.Objects;

public final class FlowMark {
    private byte hidl_d = 0;
    private Object hidl_o = null;

    /**
     * A new union starts with the tos member active (discriminator 0) and holding a fresh Tos.
     */
    public FlowMark() {
        this.hidl_o = new Tos();
    }

    public void tos(Tos tos) {
        this.hidl_d = hidl_discriminator.tos;
        this.hidl_o = tos;
    }

    public Tos tos() {
        if (this.hidl_d != hidl_discriminator.tos) {
            throw new IllegalStateException("Read access to inactive union components is disallowed. Discriminator value is " + this.hidl_d + " (corresponding to " + hidl_discriminator.getName(this.hidl_d) + "), and hidl_o is of type " + (this.hidl_o != null ? this.hidl_o.getClass().getName() : "null") + ".");
        } else if (this.hidl_o == null || Tos.class.isInstance(this.hidl_o)) {
            return (Tos) this.hidl_o;
        } else {
            throw new Error("Union is in a corrupted state.");
        }
    }

    public void v6(V6Mark v6Mark) {
        this.hidl_d = hidl_discriminator.v6;
        this.hidl_o = v6Mark;
    }

    public V6Mark v6() {
        if (this.hidl_d != hidl_discriminator.v6) {
            throw new IllegalStateException("Read access to inactive union components is disallowed. Discriminator value is " + this.hidl_d + " (corresponding to " + hidl_discriminator.getName(this.hidl_d) + "), and hidl_o is of type " + (this.hidl_o != null ? this.hidl_o.getClass().getName() : "null") + ".");
        }
        if (this.hidl_o == null || V6Mark.class.isInstance(this.hidl_o)) {
            return (V6Mark) this.hidl_o;
        }
        throw new Error("Union is in a corrupted state.");
    }

    public byte getDiscriminator() {
        return this.hidl_d;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != FlowMark.class) {
            return false;
        }
        FlowMark flowMark = (FlowMark) obj;
        // Equal only when the same member is active and the members are deep-equal.
        return this.hidl_d == flowMark.hidl_d && HidlSupport.deepEquals(this.hidl_o, flowMark.hidl_o);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(HidlSupport.deepHashCode(this.hidl_o), Objects.hashCode(this.hidl_d));
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        // Any discriminator other than tos or v6 throws an Error rather than printing.
        if (this.hidl_d != hidl_discriminator.tos) {
            if (this.hidl_d == hidl_discriminator.v6) {
                stringBuilder.append(".v6 = ");
                stringBuilder.append(v6());
            } else {
                throw new Error("Unknown union discriminator (value: " + this.hidl_d + ").");
            }
        } else {
            stringBuilder.append(".tos = ");
            stringBuilder.append(tos());
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    public final void readFromParcel(HwParcel hwParcel) {
        // Reads one 12-byte blob and decodes it at offset 0.
        readEmbeddedFromParcel(hwParcel, hwParcel.readBuffer(12), 0);
    }

    public static final ArrayList<FlowMark> readVectorFromParcel(HwParcel hwParcel) {
        ArrayList<FlowMark> arrayList = new ArrayList<>();
        HwBlob readBuffer = hwParcel.readBuffer(16);
        int vectorSize = readBuffer.getInt32(8);
        // The element count from offset 8 sizes the child buffer. For 3 marks it is 36 bytes, the
        // third mark starts at 24, and its member starts at 28.
        HwBlob readEmbeddedBuffer = hwParcel.readEmbeddedBuffer(vectorSize * 12, readBuffer.handle(), 0, true);
        arrayList.clear();
        for (int index = 0; index < vectorSize; index++) {
            FlowMark flowMark = new FlowMark();
            flowMark.readEmbeddedFromParcel(hwParcel, readEmbeddedBuffer, index * 12);
            arrayList.add(flowMark);
        }
        return arrayList;
    }

    public final void readEmbeddedFromParcel(HwParcel hwParcel, HwBlob hwBlob, long offset) {
        // The discriminator is read first and decides which member type is created; the new member
        // then reads itself 4 bytes further on.
        byte discriminator = hwBlob.getInt8(0 + offset);
        this.hidl_d = discriminator;
        if (discriminator != hidl_discriminator.tos) {
            if (discriminator == hidl_discriminator.v6) {
                this.hidl_o = new V6Mark();
                ((V6Mark) this.hidl_o).readEmbeddedFromParcel(hwParcel, hwBlob, 4 + offset);
            } else {
                throw new IllegalStateException("Unknown union discriminator (value: " + this.hidl_d + ").");
            }
        } else {
            this.hidl_o = new Tos();
            ((Tos) this.hidl_o).readEmbeddedFromParcel(hwParcel, hwBlob, 4 + offset);
        }
    }

    public final void writeToParcel(HwParcel hwParcel) {
        HwBlob hwBlob = new HwBlob(12);
        writeEmbeddedToBlob(hwBlob, 0);
        hwParcel.writeBuffer(hwBlob);
    }

    public static final void writeVectorToParcel(HwParcel hwParcel, ArrayList<FlowMark> arrayList) {
        HwBlob hwBlob = new HwBlob(16);
        int size = arrayList.size();
        // Header layout: the count goes at offset 8, a false bool at offset 12, and the child blob
        // is attached at offset 0 by putBlob below.
        hwBlob.putInt32(8, size);
        hwBlob.putBool(12, false);
        HwBlob childBlob = new HwBlob(size * 12);
        for (int index = 0; index < size; index++) {
            arrayList.get(index).writeEmbeddedToBlob(childBlob, index * 12);
        }
        hwBlob.putBlob(0, childBlob);
        hwParcel.writeBuffer(hwBlob);
    }

    public final void writeEmbeddedToBlob(HwBlob hwBlob, long offset) {
        // The member is written through its getter, which also checks that hidl_o matches the
        // discriminator before anything is written at offset + 4.
        hwBlob.putInt8(0 + offset, this.hidl_d);
        if (this.hidl_d != hidl_discriminator.tos) {
            if (this.hidl_d == hidl_discriminator.v6) {
                v6().writeEmbeddedToBlob(hwBlob, 4 + offset);
                return;
            }
            throw new Error("Unknown union discriminator (value: " + this.hidl_d + ").");
        }
        tos().writeEmbeddedToBlob(hwBlob, 4 + offset);
    }

    /**
     * Discriminator values stored in the blob: tos is 0 and v6 is 1. getName returns "Unknown" for
     * anything else and feeds the error messages above.
     */
    public static final class hidl_discriminator {
        public static final byte tos = 0;
        public static final byte v6 = 1;

        public static final String getName(byte value) {
            switch (value) {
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
}
