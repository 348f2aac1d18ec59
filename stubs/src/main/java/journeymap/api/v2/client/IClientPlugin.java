// Stand-in for JourneyMap: a client plugin, handed the client API once when JourneyMap starts.
package journeymap.api.v2.client;

public interface IClientPlugin {
    void initialize(IClientAPI jmClientApi);

    String getModId();
}
