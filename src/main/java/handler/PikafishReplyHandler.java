package handler;

import com.belvatro.BelvatroReplyHandler;
import com.gardavio.qizhe.utils.AIManager;

/**
 * Passes each engine line to the game.
 */
public class PikafishReplyHandler implements BelvatroReplyHandler {
    @Override
    public void onReply(String line) {
        AIManager.onPKFishReply(line);
    }
}
