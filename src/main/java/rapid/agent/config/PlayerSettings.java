package rapid.agent.config;

/**
 * The settings that RapidAgentPlayerSDK.init takes.
 */
public class PlayerSettings {
}
