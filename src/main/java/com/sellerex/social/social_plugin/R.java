package com.sellerex.social.social_plugin;

public final class R {
	private R() {}
}
