package com.CloudGarden.CloudGardenPlus.community.set.JsonBean;

public class JsonChangeEmail {
}
