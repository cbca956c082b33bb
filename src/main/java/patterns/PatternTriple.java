/*
 * Holds three ZXing finder patterns taken from an array, exposed in array order.
 */
package patterns;

import com.google.zxing.qrcode.detector.FinderPattern;

/**
 * Immutable triple of finder patterns.
 */
public final class PatternTriple {

  private final FinderPattern first;
  private final FinderPattern second;
  private final FinderPattern third;

  /**
   * Reads only indexes 0–2, so a shorter array throws ArrayIndexOutOfBoundsException; the array
   * itself is not kept.
   */
  public PatternTriple(FinderPattern[] points) {
    first = points[0];
    second = points[1];
    third = points[2];
  }

  public FinderPattern getFirst() {
    return first;
  }

  public FinderPattern getSecond() {
    return second;
  }

  public FinderPattern getThird()  {
    return third;
  }
}
