/**
 * Decodes an LZMA stream held fully in memory. decompress reads a 13-byte header, sizes the output
 * and probability table, then runs the range decoder over the rest of the input. The bit decoders
 * read and update the static range, code, input position and probabilities. The main loop chooses
 * between literals, new matches and repeated distances, copying matches out of output already
 * produced. All state is static and reset per call, so decodes must not overlap, and each call
 * replaces outputBuffer.
 */
public final class LzmaDecoder 
{
    private static byte[] inputBuffer;
    private static int inputLength;
    private static int inputPos;
    private static long range;
    private static long code;
    private static short[] probabilities;
    private static byte[] outputBuffer;

    private static int readNextByte() 
    {
        // Past the end of input this yields 255 instead of throwing, so a truncated stream keeps
        // decoding on padding.
        return inputPos == inputLength ? 255 : inputBuffer[inputPos++] & 255;
    }

    private static int decodeBit(int probIndex) 
    {
        // Probabilities are on an 11-bit scale and split range at bound. Example: range 0xFFFFFFFF
        // with p 1024 gives bound 0x1FFFFF * 1024 = 0x7FFFFC00.
        long bound = (range >> 11) * probabilities[probIndex];
        if (code < bound) 
        {
            range = bound;
            int delta = 2048 - probabilities[probIndex];
            // After a 0, p moves a 32nd of its distance toward 2048; after a 1 it drops by a 32nd.
            // Whenever range falls below 2^24, a byte is shifted into code.
            probabilities[probIndex] += delta >> 5;
            if (range < 0x1000000L) 
            {
                code = (code << 8) | readNextByte();
                range <<= 8;
            }
            return 0;
        }
        range -= bound;
        code -= bound;
        probabilities[probIndex] -= probabilities[probIndex] >> 5;
        if (range < 0x1000000L) 
        {
            code = (code << 8) | readNextByte();
            range <<= 8;
        }
        return 1;
    }

    private static int decodeBitTree(int base, int numBits) 
    {
        // Walks a binary tree from node 1, most significant bit first, then removes the leading 1:
        // three bits 1, 0, 1 give nodes 3, 6, 13, and 13 - 8 = 5.
        int symbol = 1;
        for (int i = numBits; i > 0; --i) 
        {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << numBits);
    }

    private static int decodeLength(int base, int posState) 
    {
        // Choice bits at base and base + 1 select a 3-bit low tree (8 nodes per posState at base +
        // 2), a 3-bit mid tree 128 further on, or an 8-bit high tree at base + 258. The results
        // are 0..7, 8..15 or 16..271, and the caller adds 2.
        if (decodeBit(base) == 0) 
        {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) 
        {
            return 8 + decodeBitTree(base + 2 + 128 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 2 + 256, 8);
    }

    private static int decodeReverseBitTree(int base, int numBits) 
    {
        // Same tree walk, but the first decoded bit is least significant: bits 1, 1, 0 give 3.
        int symbol = 1;
        int result = 0;
        for (int i = 0; i < numBits; ++i) 
        {
            int bit = decodeBit(base + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    public static byte[] decompress(byte[] input) 
    {
        byte[] props = new byte[13];
        // An input shorter than 13 bytes makes this size negative, and the allocation throws.
        byte[] data = new byte[input.length - 13];
        System.arraycopy(input, 0, props, 0, 13);
        System.arraycopy(input, 13, data, 0, data.length);
        
        int[] dictSizeBytes = new int[5];
        for (int i = 0; i < 5; ++i) 
        {
            dictSizeBytes[i] = props[i] & 255;
        }

        // Bytes 5..12 hold the output length little-endian. An all-ones length reads as -1 and
        // fails the check below; bytes 1..4 are not used.
        long decompLength = 0L;
        for (int i = 0; i < 8; ++i) 
        {
            decompLength |= (long)(props[i + 5] & 255) << (8 * i);
        }

        int properties = dictSizeBytes[0] & 255;
        // Properties of 225 or more cannot split into lc < 9, lp < 5 and pb < 5.
        if (properties >= 9 * 5 * 5 || decompLength < 0L || decompLength > Integer.MAX_VALUE) 
        {
            throw new IllegalArgumentException();
        }
        // The props byte is (pb * 5 + lp) * 9 + lc. For 93: lc = 3, 93 / 9 = 10, 10 % 5 = 0, 10 /
        // 5 = 2, so lp is 0 and pb is 2.
        int pbLp = properties / 9;
        int lp = pbLp % 5;
        int pb = pbLp / 5;
        int lc = properties % 9;

        outputBuffer = new byte[(int)decompLength];
        // The 1846 fixed entries are followed by 768 literal entries per context; lc 3 and lp 0
        // give 1846 + 6144 = 7990.
        probabilities = new short[1846 + (768 << (lc + lp))];

        decompress(data, (int)decompLength, lc, lp, pb);

        // Input and table references are dropped; the output stays referenced by the static field
        // until the next call.
        probabilities = null;
        inputBuffer = null;
        return outputBuffer;
    }

    private static void decompress(byte[] data, int decompLength, int lc, int lp, int pb) 
    {
        int j, k, l, q;
        int totalProbs = 1846 + (768 << (lc + lp));

        // The public entry sizes the table with this same formula, so the guard passes there.
        if (probabilities.length < totalProbs) 
        {
            return;
        }

        for (q = 0; q < totalProbs; ++q) 
        {
            // Every probability starts at 1024, even odds.
            probabilities[q] = 1024;
        }

        inputBuffer = data;
        inputLength = data.length;
        inputPos = 0;
        code = 0L;
        range = 0xFFFFFFFFL;

        // Five bytes fill code. The first lands above bit 31, so only a zero first byte keeps code
        // below the 32-bit range.
        for (j = 0; j < 5; ++j) 
        {
            code = (code << 8) | readNextByte();
        }

        // 初始化状态变量
        int outputPos = 0, state = 0, prevByte = 0, distance;
        // rep0..rep3 hold the four most recent match distances, where 1 means the previous byte.
        // state is 0..11, and isRep records whether the last packet was a match.
        int rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1, len;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        int literalOffset = 0, base;
        boolean isRep = false;

        while (outputPos < decompLength) 
        {
            // Table layout: is-match 0..191, is-rep 192, rep-G0 204, rep-G1 216, rep-G2 228,
            // rep0-long 240..431, position slots 432..687, special distances 688..801, align
            // 802..817, match lengths 818, rep lengths 1332, literals from 1846.
            base = 0 + ((state << 4) + (outputPos & posMask));
            
            if (decodeBit(base) == 0) 
            {
                // The context is the low lp bits of position and the top lc bits of the previous
                // byte. Example: lc 3, lp 0, prevByte 224: 224 >> 5 = 7, so the offset is 1846 +
                // 768 * 7 = 7222.
                literalOffset = 1846 + 768 * (((outputPos & literalPosMask) << lc) + ((prevByte & 255) >> (8 - lc)));
                // After a literal, states 0..3 go to 0, 4..9 drop by 3 and 10..11 drop by 6; for
                // example 7 becomes 4.
                if (state < 4) 
                {
                    state = 0;
                } 
                else if (state < 10) 
                {
                    state -= 3;
                } 
                else 
                {
                    state -= 6;
                }
                
                if (isRep) 
                {
                    // 按匹配字节逐位解码，出现分歧后改用普通字面量解码
                    byte matchByte = outputBuffer[outputPos - rep0];
                    j = 1;
                    do {
                        // k is the reference byte's top bit; the narrowing <<= on a byte brings
                        // its next bit up for the following pass.
                        k = matchByte >> 7 & 1;
                        matchByte <<= 1;
                        // While decoded bits match the reference byte, the sub-table at 256
                        // (reference bit 0) or 512 (bit 1) is used. From the first mismatch on,
                        // the plain table decodes the rest.
                        l = decodeBit(literalOffset + ((1 + k) << 8) + j);
                        j = j << 1 | l;
                        if (k != l) 
                        {
                            while (j < 256) 
                            {
                                j = j << 1 | decodeBit(literalOffset + j);
                            }
                            break;
                        }
                    } while (j < 256);
                    // j ends in 256..511, so its low 8 bits are the byte.
                    prevByte = j & 255;
                    isRep = false;
                } 
                else 
                {
                    j = 1;
                    do {
                        j = j << 1 | decodeBit(literalOffset + j);
                    } while (j < 256);
                    prevByte = j & 255;
                }
                
                outputBuffer[outputPos++] = (byte)prevByte;
            } 
            else 
            {
                isRep = true;
                // A 1 here means one of the four stored distances is reused; a 0 means a new match
                // with a decoded distance.
                if (decodeBit(0 + (192 + state)) == 1) 
                {
                    if (decodeBit(0 + (204 + state)) == 0) 
                    {
                        // Using rep0 with a 0 bit copies exactly one byte and sets state 9 or 11.
                        if (decodeBit(0 + (240 + (state << 4) + (outputPos & posMask))) == 0) 
                        {
                            state = state < 7 ? 9 : 11;
                            if (rep0 <= 0 || rep0 > outputPos) 
                            {
                                return;
                            }
                            prevByte = outputBuffer[outputPos - rep0] & 255;
                            outputBuffer[outputPos++] = (byte)prevByte;
                            continue;
                        }
                    } 
                    else 
                    {
                        // The chosen stored distance moves to rep0 and those ahead of it shift
                        // down one place.
                        if (decodeBit(0 + (216 + state)) == 0) 
                        {
                            distance = rep1;
                        } 
                        else 
                        {
                            if (decodeBit(0 + (228 + state)) == 0) 
                            {
                                distance = rep2;
                            } 
                            else 
                            {
                                distance = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = distance;
                    }
                    // Repeated-distance lengths use their own length coder at 1332.
                    len = decodeLength(1332, outputPos & posMask);
                    state = state < 7 ? 8 : 11;
                } 
                else 
                {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    len = decodeLength(818, outputPos & posMask);
                    // The slot tree is chosen by the length, capped at 3; len is still 0-based
                    // here, so full lengths 2..5 map to trees 0..3.
                    int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                    
                    if (posSlot >= 4) 
                    {
                        // Slots 4 and up give a distance whose top two bits are 2 or 3, followed
                        // by numDirectBits low bits. Slot 9: 3 low bits, base (2 | 1) << 3 = 24,
                        // read from the reverse tree at 24 + 688 - 10 = 702.
                        int numDirectBits = (posSlot >> 1) - 1;
                        int distBase = (2 | (posSlot & 1)) << numDirectBits;
                        if (posSlot < 14) 
                        {
                            rep0 = distBase + decodeReverseBitTree(distBase + 688 - posSlot - 1, numDirectBits);
                        } 
                        else 
                        {
                            // 高位直接从区间解码器取出，不使用概率模型
                            long localRange = range;
                            long localCode = code;
                            int directBits = 0;
                            // Slot 14 and above take all but the low 4 bits at a fixed 50% each,
                            // halving range per bit, then 4 align bits from 802. Slot 14: base
                            // 128, 2 direct bits.
                            for (int v = numDirectBits - 4; v > 0; --v) 
                            {
                                localRange >>= 1;
                                directBits <<= 1;
                                if (localCode >= localRange) 
                                {
                                    localCode -= localRange;
                                    directBits |= 1;
                                }
                                if (localRange < 0x1000000L) 
                                {
                                    localRange <<= 8;
                                    localCode = (localCode << 8) | readNextByte();
                                }
                            }
                            range = localRange;
                            code = localCode;
                            rep0 = distBase + (directBits << 4) + decodeReverseBitTree(802, 4);
                        }
                    } 
                    else 
                    {
                        rep0 = posSlot;
                    }
                    // Makes the distance 1-based, so slot 0 means the previous byte.
                    ++rep0;
                }
                
                // Lengths become 2..273.
                len += 2;
                // A distance of zero or one reaching before the start of output ends decoding,
                // leaving any remaining output bytes zero.
                if (rep0 <= 0 || rep0 > outputPos) 
                {
                    return;
                }
                // Copies byte by byte, so a distance shorter than the length repeats recent
                // output: rep0 1 with len 5 writes the last byte five times. The copy stops at
                // decompLength even if length remains.
                do {
                    prevByte = outputBuffer[outputPos - rep0] & 255;
                    outputBuffer[outputPos++] = (byte)prevByte;
                } while (--len > 0 && outputPos < decompLength);
            }
        }
    }

}
