package com.sellerex.social.social_plugin

/** The QR scanner of the social plugin, on its own channels. */
class MobileScannerPlugin : com.sellerex.id.scid_plugin.MobileScannerPlugin(
  "com.sellerex.social.SocialPlugin.mobile_scanner/event",
  { activity, barcodes, messenger, textures -> MobileScannerHandler(activity, barcodes, messenger, textures)::dispose },
)
