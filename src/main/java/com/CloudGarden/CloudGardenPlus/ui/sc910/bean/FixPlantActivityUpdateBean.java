package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

/** EventBus event: the plant's plan or timers changed. */
public class FixPlantActivityUpdateBean {
}
