// Stand-in for Minecraft: looks up a player's profile by UUID.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;
import java.util.UUID;

public interface MinecraftSessionService {
    /** The profile of the UUID, or null when it is unknown. */
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
