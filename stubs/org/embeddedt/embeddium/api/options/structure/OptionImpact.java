// Stand-in for Embeddium's OptionImpact (not the real product).
package org.embeddedt.embeddium.api.options.structure;

public enum OptionImpact {
    LOW,
    MEDIUM,
    HIGH
}
