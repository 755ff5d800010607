/*
 * Stand-in for the platform's base of mobile form plug-ins (kd.bos.form.plugin.AbstractMobFormPlugin).
 */
package kd.bos.form.plugin;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
