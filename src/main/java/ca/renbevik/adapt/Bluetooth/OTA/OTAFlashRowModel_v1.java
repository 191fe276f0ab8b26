/*
 * Empty abstract base class; its package-private constructor lets only classes in this package
 * subclass it.
 */
package ca.renbevik.adapt.Bluetooth.OTA;

public abstract class OTAFlashRowModel_v1 {

    OTAFlashRowModel_v1() {}

}
