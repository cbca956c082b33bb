package app.reedsolomon;

/**
 * Arithmetic in the prime field GF(modulus), with exp/log tables built from a generator.
 * DEFAULT is GF(929) with generator 3, the field of PDF417 error correction codewords.
 */
final class GaloisField {
    static final GaloisField DEFAULT = new GaloisField(929, 3);

    private final int[] expTable;
    private final int[] logTable;
    private final GaloisPolynomial zero;
    private final GaloisPolynomial one;
    private final int modulus;

    private GaloisField(int modulus, int generator) {
        this.modulus = modulus;
        expTable = new int[modulus];
        logTable = new int[modulus];
        int x = 1;
        for (int i = 0; i < modulus; i++) {
            expTable[i] = x;
            x = (x * generator) % modulus;
        }
        for (int i = 0; i < modulus - 1; i++) {
            logTable[expTable[i]] = i;
        }
        // logTable[0] is never read: zero has no logarithm
        zero = new GaloisPolynomial(this, new int[]{0});
        one = new GaloisPolynomial(this, new int[]{1});
    }

    GaloisPolynomial getZero() {
        return zero;
    }

    GaloisPolynomial getOne() {
        return one;
    }

    /** The polynomial coefficient * x^degree. */
    GaloisPolynomial buildMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return zero;
        }
        int[] coefficients = new int[degree + 1];
        coefficients[0] = coefficient;
        return new GaloisPolynomial(this, coefficients);
    }

    int add(int a, int b) {
        return (a + b) % modulus;
    }

    int subtract(int a, int b) {
        return (modulus + a - b) % modulus;
    }

    int exp(int a) {
        return expTable[a];
    }

    int log(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        return logTable[a];
    }

    int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        return expTable[modulus - logTable[a] - 1];
    }

    int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return expTable[(logTable[a] + logTable[b]) % (modulus - 1)];
    }

    int getSize() {
        return modulus;
    }
}
