/*
 * Corrects symbol errors in a received Reed-Solomon codeword in place and returns how many symbols
 * were changed. decode computes syndromes, derives the error-locator and error-evaluator
 * polynomials with the extended Euclidean algorithm, finds the locator's roots by trying every
 * nonzero field element, and gets each error value with Forney's formula. Any step that finds no
 * consistent answer throws ChecksumException. Coefficient arrays are ordered highest degree first,
 * so index k stands for power length-1-k.
 */
package app.reedsolomon;

import com.google.zxing.ChecksumException;

public final class ReedSolomonDecoder {
    private final GaloisField field = GaloisField.DEFAULT;

    public int decode(int[] received, int twoS, int[] erasurePositions) throws ChecksumException {
        GaloisPolynomial poly = new GaloisPolynomial(this.field, received);
        int[] syndromeCoefficients = new int[twoS];
        boolean error = false;
        // The syndrome for power i is stored at index twoS-i, so the highest power comes first.
        // For example, with twoS 4 the values at exp(4), exp(3), exp(2) and exp(1) go to indexes 0
        // to 3.
        for (int i = twoS; i > 0; i--) {
            int eval = poly.evaluateAt(this.field.exp(i));
            syndromeCoefficients[twoS - i] = eval;
            if (eval != 0) {
                error = true;
            }
        }
        // When all syndromes are zero the word is already a codeword: nothing is changed and 0 is
        // returned.
        if (!error) {
            return 0;
        }
        // The erasure locator is built here but not used by the correction below.
        GaloisPolynomial knownErrors = this.field.getOne();
        if (erasurePositions != null) {
            for (int erasurePosition : erasurePositions) {
                // Maps an array index to its field element: with length 10, index 6 is power 3, so
                // the result is exp(3).
                int coefficientPosition = this.field.exp((received.length - 1) - erasurePosition);
                GaloisPolynomial term = new GaloisPolynomial(this.field, new int[]{this.field.subtract(0, coefficientPosition), 1});
                knownErrors = knownErrors.multiply(term);
            }
        }
        // Starts from the monomial x^twoS and the syndrome polynomial; the two results are the
        // normalized locator sigma and the evaluator omega.
        GaloisPolynomial[] sigmaOmega = runEuclideanAlgorithm(this.field.buildMonomial(twoS, 1), new GaloisPolynomial(this.field, syndromeCoefficients), twoS);
        GaloisPolynomial sigma = sigmaOmega[0];
        GaloisPolynomial omega = sigmaOmega[1];
        int[] errorLocations = findErrorLocations(sigma);
        int[] errorMagnitudes = findErrorMagnitudes(omega, sigma, errorLocations);
        for (int i = 0; i < errorLocations.length; i++) {
            // Example: with length 10, location exp(3) has log 3 and gives index 6. A log of 10 or
            // more gives a negative index, which is rejected.
            int position = (received.length - 1) - this.field.log(errorLocations[i]);
            if (position >= 0) {
                received[position] = this.field.subtract(received[position], errorMagnitudes[i]);
            } else {
                throw ChecksumException.getChecksumInstance();
            }
        }
        return errorLocations.length;
    }

    private GaloisPolynomial[] runEuclideanAlgorithm(GaloisPolynomial a, GaloisPolynomial b, int R) throws ChecksumException {
        if (a.getDegree() < b.getDegree()) {
            GaloisPolynomial temp = a;
            a = b;
            b = temp;
        }
        GaloisPolynomial rLast = a;
        GaloisPolynomial r = b;
        GaloisPolynomial tLast = this.field.getZero();
        GaloisPolynomial t = this.field.getOne();
        // Stops once the remainder degree falls below R/2; with R 10 the loop ends at degree 4 or
        // less.
        while (r.getDegree() >= R / 2) {
            if (!r.isZero()) {
                GaloisPolynomial rNext = rLast;
                GaloisPolynomial quotient = this.field.getZero();
                // Long division of rLast by r: each pass cancels rNext's leading term with a
                // shifted, scaled r and adds the same monomial to the quotient.
                for (int denominatorLeadingTerm = this.field.inverse(r.getCoefficient(r.getDegree())); rNext.getDegree() >= r.getDegree() && !rNext.isZero(); rNext = rNext.subtract(r.multiplyByMonomial(rNext.getDegree() - r.getDegree(), this.field.multiply(rNext.getCoefficient(rNext.getDegree()), denominatorLeadingTerm)))) {
                    quotient = quotient.add(this.field.buildMonomial(rNext.getDegree() - r.getDegree(), this.field.multiply(rNext.getCoefficient(rNext.getDegree()), denominatorLeadingTerm)));
                }
                // Computes tLast minus quotient times t, written as the negation of quotient·t −
                // tLast.
                GaloisPolynomial tNext = quotient.multiply(t).subtract(tLast).negative();
                rLast = r;
                tLast = t;
                r = rNext;
                t = tNext;
            } else {
                throw ChecksumException.getChecksumInstance();
            }
        }
        // Scaling both polynomials by the inverse of t(0) makes the locator's constant term 1; a
        // zero constant term cannot be scaled, so it is rejected.
        int sigmaTildeAtZero = t.getCoefficient(0);
        if (sigmaTildeAtZero != 0) {
            int inverse = this.field.inverse(sigmaTildeAtZero);
            return new GaloisPolynomial[]{t.multiplyScalar(inverse), r.multiplyScalar(inverse)};
        }
        throw ChecksumException.getChecksumInstance();
    }

    private int[] findErrorLocations(GaloisPolynomial errorLocator) throws ChecksumException {
        int numErrors = errorLocator.getDegree();
        int[] result = new int[numErrors];
        int e = 0;
        int i = 1;
        // Tries each element from 1 to size-1 and stops early once degree-many roots are found;
        // the inverse of each root is an error location.
        while (i < this.field.getSize() && e < numErrors) {
            if (errorLocator.evaluateAt(i) == 0) {
                result[e] = this.field.inverse(i);
                e++;
            }
            i++;
        }
        // Finding fewer roots than the locator's degree means the errors cannot all be placed.
        if (e == numErrors) {
            return result;
        }
        throw ChecksumException.getChecksumInstance();
    }

    private int[] findErrorMagnitudes(GaloisPolynomial errorEvaluator, GaloisPolynomial errorLocator, int[] errorLocations) {
        int errorLocatorDegree = errorLocator.getDegree();
        int[] formalDerivativeCoefficients = new int[errorLocatorDegree];
        // Builds the formal derivative: the term i·coef_i·x^(i-1) goes to index degree−i, keeping
        // highest-first order, and the constant term drops out.
        for (int i = 1; i <= errorLocatorDegree; i++) {
            formalDerivativeCoefficients[errorLocatorDegree - i] = this.field.multiply(i, errorLocator.getCoefficient(i));
        }
        GaloisPolynomial formalDerivative = new GaloisPolynomial(this.field, formalDerivativeCoefficients);
        int s = errorLocations.length;
        int[] result = new int[s];
        for (int i = 0; i < s; i++) {
            int xiInverse = this.field.inverse(errorLocations[i]);
            // Forney's formula: the magnitude is −omega(X⁻¹) divided by sigma'(X⁻¹) for location
            // X.
            result[i] = this.field.multiply(this.field.subtract(0, errorEvaluator.evaluateAt(xiInverse)), this.field.inverse(formalDerivative.evaluateAt(xiInverse)));
        }
        return result;
    }
}
