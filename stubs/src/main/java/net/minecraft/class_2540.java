// Stand-in for Minecraft's FriendlyByteBuf (intermediary class_2540): a Netty buffer with var-int and
// var-long encoding.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

public class class_2540 extends WrappedByteBuf {
    public class_2540(ByteBuf buf) {
        super(buf);
    }

    public class_2540 method_10804(int value) {
        method_10791(value & 0xFFFFFFFFL);
        return this;
    }

    public int method_10816() {
        return (int) method_10792();
    }

    /** Seven bits a byte, low bits first; the high bit says another byte follows. */
    public class_2540 method_10791(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long method_10792() {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            b = readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }
}
