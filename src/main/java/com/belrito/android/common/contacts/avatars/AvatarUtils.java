package com.belrito.android.common.contacts.avatars;

public class AvatarUtils {
}
