package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

public class DeleteDevice {
}
