package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import com.garvozo.xopc.drivers.siemens.structs.AddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.ReadAddressBlock;

public class ReadResponseConstraint extends AbstractCapacityConstraint<ReadAddressBlock>
{

    private final short pduSize;


    public ReadResponseConstraint(short pduSize)
    {
        this.pduSize = pduSize;
    }


    /**
     *
     * A Read Response item is made up of a Return Code and Transport Size (2 bytes), Data Length (2 bytes), and the Data itself.
     * Bit, byte and word data is padded to an even length; counters and timers take 2 bytes each.
     *
     */
    @Override
    protected int getSize(ReadAddressBlock item)
    {
        // For example, BYTE length 5 gives 4 + 5 + 1 pad = 10, and COUNTERS length 3 gives 4 + 6 =
        // 10.
        int size = 4;
        AddressBlock.LengthUnit lengthUnit = item.getLengthUnit();

        switch (lengthUnit) {
            case BIT:
            case BYTE:
            case WORD: {
                size += item.getLength();
                if (item.getLength() % 2 == 1) {
                    size++;
                }
                break;
            }
            case COUNTERS:
            case TIMERS: {
                size += item.getLength() * 2;
                break;
            }
            // Any other length unit stops optimization with an exception instead of being sized.
            default: {
                throw new RuntimeException("Unknown length unit " + lengthUnit
                        + " in ReadResponseConstraint.getSize()");
            }
        }

        return size;
    }


    @Override
    protected int getCapacity()
    {
        // The response side reserves 14 bytes, two more than the request side. A PDU of 240 leaves
        // 226 bytes.
        return pduSize - 12 // S7 Header
                       - 2; // Parameter
    }

}
