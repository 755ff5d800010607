/*
 * Stand-in for the platform's form plug-in interface (kd.bos.form.plugin.IFormPlugin): what callbacks are addressed
 * to. The project only passes plug-ins through it.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
