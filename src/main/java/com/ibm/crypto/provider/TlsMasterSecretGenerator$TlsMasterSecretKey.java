package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

final class TlsMasterSecretGenerator$TlsMasterSecretKey
implements TlsMasterSecret
{
    private byte[] key; 
    
    private final int majorVersion;
    private final int minorVersion;
    TlsMasterSecretGenerator$TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion) {
        this.key = key;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }
    
    public int getMajorVersion()
    {
        return majorVersion;
    }
    
    public int getMinorVersion()
    {
        return minorVersion;
    }
    
    public String getAlgorithm() {
        return __getString(1);
    }

    public String getFormat() {
        return __getString(0);
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    private static String __getString(int i) {
        return strings[i];
    }

    private static final String[] strings;

    // Decodes the string table; each character is XOR-masked with a five-value key
    static {
        String[] table = new String[2];
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            int current = state;
            char[] cs = encoded.toCharArray();
            for (int j = 0; j < cs.length; j++) {
                int mask;
                switch (j % 5) {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 126;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 108;
                    break;
                default:
                    mask = 49;
                    break;
                }
                cs[j] = (char) (cs[j] ^ mask);
            }
            String decoded = new String(cs).intern();
            switch (current) {
            case 0:
                table[index] = decoded;
                break;
            default:
                table[index] = decoded;
                index = 1;
                encoded = "";
                state = 0;
                continue;
            }
            break;
        }
        strings = table;
    }
}
