// Stand-in for Airship's com.urbanairship.channel.AirshipChannel: the device's channel id.
package com.urbanairship.channel

class AirshipChannel(val id: String?)
