// Stand-in for Embeddium's TickBoxControl (not the real product): an on/off control.
package org.embeddedt.embeddium.api.options.control;

import org.embeddedt.embeddium.api.options.structure.Option;

public class TickBoxControl implements Control<Boolean> {
    public TickBoxControl(Option<Boolean> option) {
    }
}
