// Stand-in for the VK SDK 1.x image upload parameters (the stand-in always uploads PNG).
package com.vk.sdk.api.photo;

public class VKImageParameters {
}
