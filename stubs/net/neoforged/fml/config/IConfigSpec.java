// Stand-in for FML's IConfigSpec (not the real product): what a mod registers as a config.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
