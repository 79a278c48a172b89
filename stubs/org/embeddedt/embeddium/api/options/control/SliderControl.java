// Stand-in for Embeddium's SliderControl (not the real product): an integer range control. Like Embeddium's, it keeps
// its range in the private fields min, max and interval and has no getters for them.
package org.embeddedt.embeddium.api.options.control;

import org.embeddedt.embeddium.api.options.structure.Option;

public class SliderControl implements Control<Integer> {
    private final int min;
    private final int max;
    private final int interval;

    public SliderControl(Option<Integer> option, int min, int max, int interval, ControlValueFormatter mode) {
        this.min = min;
        this.max = max;
        this.interval = interval;
    }
}
