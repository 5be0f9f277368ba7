/*
 * Declares a type with no fields or methods, so instances carry no data.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

public class SetLightUpdateBean {
}
