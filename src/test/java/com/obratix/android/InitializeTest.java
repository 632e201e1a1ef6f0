/*
 * Checks initialize against the GameServer: the initConfig and activate requests it sends, that a
 * second initialize returns the same ObraTix, the config retry when initConfig fails, and that a
 * config without the HTTPS switches keeps both at 1 while still applying other values such as the
 * login timeout.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obratix.android.api.ObraTixApi;
import com.obratix.android.api.SdkConfig;

import org.json.JSONObject;
import org.junit.Test;

public class InitializeTest extends SdkTestBase {

    @Test
    public void initializeSetsTheSdkUpAgainstTheGameServer() {
        ObraTix sdk = initialize();

        idleUntil(() -> !server.received("initConfig").isEmpty() && !server.received("activate").isEmpty());
        assertEquals(GAME_ID, server.received("initConfig").get(0).params.get("game_id"));
        // A second initialize with different arguments returns the instance already made.
        assertSame(sdk, ObraTix.initialize(false, game, "other", "other", "other", "other", null, null));
    }

    @Test
    public void unreachableInitConfigStartsTheRetryAndStillTellsTheGame() {
        server.failing.add("initConfig");

        initialize();

        // refreshConfig sends "config" once; the retry thread sends it again and stops at success
        idleUntil(() -> server.received("config").size() == 2);
    }

    @Test
    public void configWithoutHttpsSwitchesOrLimitListKeepsHttpsAndAppliesTheRest() throws Exception {
        initialize();
        SdkConfig config = ObraTixApi.sdkConfig;

        // An empty config and a switch config that only sets config_login_timeout to 7000 must
        // leave loginHttpsSwitch and payHttpsSwitch at 1.
        config.applyConfig(new JSONObject(), null);
        config.applySwitchConfig("{\"switch\":{\"config_login_timeout\":7000},\"captcha\":{}}", null);

        assertEquals(1, config.loginHttpsSwitch);
        assertEquals(1, config.payHttpsSwitch);
        assertEquals(7000, config.getConfigLoginTimeout());
    }
}
