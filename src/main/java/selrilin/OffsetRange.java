/*
 * Groups a long range of -5000 to 5000 with a default of 2000, plus four long values that start at
 * zero.
 */
package selrilin;

public class OffsetRange {

    long minOffset;
    long maxOffset;
    long defaultOffset;
    long lastValue = 0;
    long startValue = 0;
    long currentValue = 0;
    long deltaValue = 0;

    public OffsetRange() {
        this.minOffset = -5000;
        this.maxOffset = 5000;
        this.defaultOffset = 2000;
    }
}
