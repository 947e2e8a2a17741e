/*
 * Process-wide list of JSON command strings that is appended to, iterated and cleared under the
 * class lock, so these operations do not interleave. Entries keep insertion order and duplicates.
 * foreach leaves them in place, so a caller clears the list explicitly after replaying it.
 */
package com.tellefen.android.wgt.websocket;

import java.util.ArrayList;
import java.util.List;

public class SocketMessageQueue {
    private static volatile SocketMessageQueue instance;
    private List<String> queues;
    private SocketMessageQueue(){

    }
    private void init(){
        queues = new ArrayList<String>();
    }
    public void addItem(String jsonCommand){
        synchronized (SocketMessageQueue.class){
            queues.add(jsonCommand);
        }
    }
    /**
     * The action must not call addItem or clean, because it runs inside the loop over the list
     * that those calls would change.
     */
    public void foreach(IMessageForeach imf){
        synchronized (SocketMessageQueue.class){
            for (String jsonCommand :queues) {
                imf.action(jsonCommand);
            }
        }
    }
    public void clean(){
        synchronized (SocketMessageQueue.class){
            queues.clear();
        }
    }
    public static SocketMessageQueue getInstance() {
        if (instance == null) {
            synchronized (SocketMessageQueue.class){
                if (instance == null){
                    instance = new SocketMessageQueue();
                    instance.init();
                }
            }
        }
        return instance;
    }

    public interface IMessageForeach{
        void action(String jsonCommand);
    }
}
