/*
 * Builds the throughput adjuster for a scheme from configuration. The strategy key selects a
 * delay-based or an average-throughput adjuster, each bounded by maxPermits; any other value gives
 * a no-op adjuster. Dynamic adjusters are wrapped so that adjustments run at most once per
 * configured interval.
 */
package io.proton.common.object.throughput;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.util.Objects;

public class ThroughputAdjusterFactory {
  private ThroughputAdjusterFactory() {
  }

  public static UploadThroughputAdjuster create(Conf conf, String scheme, int maxPermits) {
    String strategy = conf.get(ConfKeys.DYNAMIC_ADJUST_THROUGHPUT_STRATEGY.format(scheme));
    UploadThroughputAdjuster inner;
    // The strategy names are matched exactly and case-sensitively; an unset or misspelled value
    // falls through to the no-op adjuster and turns off permit limiting.
    if (Objects.equals(strategy, "DelayTime")) {
      long delayThreshold = conf.get(ConfKeys.WRITE_QOS_DELAY_THRESHOLD.format(scheme));
      inner = new DelayTimeBasedAdjuster(maxPermits, delayThreshold);
    } else if (Objects.equals(strategy, "AvgThroughput")) {
      double increaseRatio = conf.get(ConfKeys.DYNAMIC_INCREASE_RATIO.format(scheme));
      double decreaseRatio = conf.get(ConfKeys.DYNAMIC_DECREASE_RATIO.format(scheme));
      inner = new AvgThroughputBaseAdjuster(maxPermits, increaseRatio, decreaseRatio);
    } else {
      inner = new NoopThroughputAdjuster();
    }
    if (inner.supportDynThroughput()) { // Only adjust the permits once per configured interval
      // The interval is in milliseconds, since the wrapper compares it against
      // System.currentTimeMillis differences.
      int interval = conf.get(ConfKeys.DYNAMIC_THROUGHPUT_ADJUSTMENT_INTERVAL.format(scheme));
      return new AdjusterIntervalWrapper(inner, interval);
    } else {
      return inner;
    }
  }
}
