package com.prirotia.holyrics.util;

import java.util.zip.Adler32;

public class ChecksumUtils {

    /**
     * A single Adler32 keeps running state, so it is reset and used only under CHECK_SUM_LOCK.
     */
    private static final Adler32 CHECK_SUM = new Adler32();
    private static final Object CHECK_SUM_LOCK = new Object();
    
    /**
     * Obtém o checksum dos dados compreendidos entre o índice off e len do array de bytes buffer
     *
     * @param buffer array de bytes
     * @param off Índice para início da leitura
     * @param len Tamanho da seção de leitura
     * @return checksum da seção de leitura, caso contrário -1
     */
    public static long get(byte[] buffer, int off, int len) {
        try {
            synchronized(CHECK_SUM_LOCK) {
                CHECK_SUM.reset();
                CHECK_SUM.update(buffer, off, len);
                return CHECK_SUM.getValue();
            }
        } catch (Exception e) {
            // Adler32 values are unsigned 32-bit, so -1 never collides with a real checksum. It
            // covers a null buffer and an out-of-range off or len.
            return -1;
        }
    }
    
    /**
     * Obtém o checksum do array de bytes buffer
     *
     * @param buffer array de bytes
     * @return checksum da seção de leitura, caso contrário -1
     */
    public static long get(byte[] buffer) {
        // Unlike the three-argument form, a null buffer throws here instead of giving -1.
        return get(buffer, 0, buffer.length);
    }
    
    /**
     * Index 0 holds the whole buffer, and indexes 1..x hold consecutive parts. The last part takes
     * the remainder: length 10 with x=3 gives [0,3), [3,6), [6,10).
     */
    private static long[] getX(byte[] buffer, int x) {
        long[] array = new long[x + 1];
        int off = 0;
        array[0] = get(buffer, off, buffer.length);
        int len = buffer.length / x;
        // When the buffer is shorter than x, only index 0 is filled and the part entries stay 0.
        if (len <= 0) {
            return array;
        }
        for (int i = 1; i < array.length; i++) {
            array[i] = get(buffer, off, i + 1 == array.length ? buffer.length - off : len);
            off += len;
        }
        return array;
    }
    
    /**
     * Obtém o checksum do array de bytes buffer completo e de cada uma das 2 partes do array
     *
     * @param buffer array de bytes
     * @return checksums, sendo -1 em caso de falha
     */
    public static long[] get2(byte[] buffer) {
        return getX(buffer, 2);
    }
    
    /**
     * Obtém o checksum do array de bytes buffer completo e de cada uma das 3 partes do array
     *
     * @param buffer array de bytes
     * @return checksums, sendo -1 em caso de falha
     */
    public static long[] get3(byte[] buffer) {
        return getX(buffer, 3);
    }
    
    /**
     * Obtém o checksum do array de bytes buffer completo e de cada uma das 4 partes do array
     *
     * @param buffer array de bytes
     * @return checksums, sendo -1 em caso de falha
     */
    public static long[] get4(byte[] buffer) {
        return getX(buffer, 4);
    }
}
