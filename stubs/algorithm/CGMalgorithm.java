// Stand-in for the sensor maker's CGM algorithm library (package algorithm): the calculator.
// Glucose is the current times a sensitivity. Each reference is paired with the current computed
// nearest to its time (at most 15 minutes away); from a reference's time on, the sensitivity is
// the least-squares fit through zero of the paired references so far. Before that, and for the
// raw estimate, a fixed default sensitivity is used.
package algorithm;

import java.util.ArrayList;
import java.util.List;

public class CGMalgorithm {
    /** mmol/L per unit of current (the app passes the raw reading / 100) */
    static final double DEFAULT_SENSITIVITY = 0.5;
    private static final long PAIR_WINDOW_MS = 15 * 60 * 1000L;

    private final List<Reference> references = new ArrayList<>();

    CGMalgorithm() {
    }

    /**
     * @param glucose reference glucose, mmol/L
     * @param time    reference time, ms
     */
    public void addRef(double glucose, long time) {
        if (glucose > 0) {
            references.add(new Reference(glucose, time));
        }
    }

    /**
     * @param current sensor current, in the unit the default sensitivity is given for
     * @param time    time of the current, ms
     */
    public BloodGlucose calcBloodGlucose(float current, long time) {
        if (current <= 0) {
            return new BloodGlucose(0, 0);
        }
        double sum = 0;
        double squares = 0;
        for (Reference r : references) {
            long gap = Math.abs(time - r.time);
            if (gap <= PAIR_WINDOW_MS && gap < r.gap) {
                r.gap = gap;
                r.current = current;
            }
            if (r.time <= time && r.current > 0) {
                sum += r.glucose * r.current;
                squares += r.current * r.current;
            }
        }
        double sensitivity = squares > 0 ? sum / squares : DEFAULT_SENSITIVITY;
        return new BloodGlucose(current * sensitivity, current * DEFAULT_SENSITIVITY);
    }

    private static class Reference {
        final double glucose;
        final long time;
        double current;
        long gap = Long.MAX_VALUE;

        Reference(double glucose, long time) {
            this.glucose = glucose;
            this.time = time;
        }
    }
}
