/*
 * Runs submitted tasks one at a time on a single worker thread, started when the singleton is
 * first created. submit wraps a task in a Command and places it on a priority queue. The worker
 * takes commands in priority order and runs each one. It then tells the registered listeners, plus
 * the command's own listener, whether the queue is now empty. A task that throws is logged, and
 * the loop carries on.
 */
package com.dorvania.yicamera.message;

import android.app.Application;
import android.os.Process;

import com.syvolin.log.AntsLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageQueue implements Runnable {

    private static MessageQueue instance;
    private Set<MessageListener> listeners;
    private BlockingQueue<Command> commandQueue;
    private Thread workerThread;
    /**
     * Shared by all commands, so each Command gets a unique, increasing sequence when it is built,
     * which breaks ties in compareTo and keeps first-in, first-out order.
     */
    static AtomicInteger sequenceCounter = new AtomicInteger(0);

    private MessageQueue(Application application) {
        listeners = new CopyOnWriteArraySet<>();
        commandQueue = new PriorityBlockingQueue<>();
        workerThread = new Thread(this);
        workerThread.setName("AntsGalleryMessageController");
        workerThread.start();
    }

    /**
     * Synchronized so concurrent first calls create only one queue and one worker thread.
     */
    public static synchronized MessageQueue getInstance(Application application) {
        if (instance == null) {
            instance = new MessageQueue(application);
        }
        return instance;
    }

    /**
     * PriorityBlockingQueue is unbounded, so put does not block. An interrupt during the 200 ms
     * pause also uses up one attempt.
     */
    private void enqueue(BlockingQueue<Command> queue, String tag, MessageListener messageListener, Runnable runnable, boolean isForeground)  {
        InterruptedException lastError = null;
        // up to 10 attempts, then give up with the last interruption as cause
        for (int i = 10; ; i--) {
            if (i <= 0) {
                throw new Error(lastError);
            }
            try {
                try {
                    Command command = new Command();
                    command.listener = messageListener;
                    command.task = runnable;
                    command.tag = tag;
                    command.foreground = isForeground;
                    queue.put(command);
                    return;
                } catch (InterruptedException interrupted) {
                    lastError = interrupted;
                    Thread.sleep(200L);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }


    /**
     * Without an extra listener this returns the live registered set; otherwise it returns a copy
     * with the listener added, so the command's listener is notified without being registered.
     */
    public Set<MessageListener> getListenersWith(MessageListener messageListener) {
        if (messageListener == null) {
            return listeners;
        }
        Set hashSet = new HashSet(listeners);
        hashSet.add(messageListener);
        return hashSet;
    }

    public void submit(String tag, MessageListener messageListener, Runnable runnable) {
        enqueue(commandQueue, tag, messageListener, runnable, true);
    }

    @Override
    public void run() {
        String tag;
        Process.setThreadPriority(0);
        Iterator it;
        while (true) {
            tag = null;
            try {
                // take blocks until a command is available; the surrounding loop has no exit.
                Command command = commandQueue.take();
                if (command != null) {
                    tag = command.tag;
                    AntsLog.d("AntsGalleryMessageController", "Running " + (command.foreground ? "Foreground" : "Background") + " command '" + command.tag + "', seq = " + command.sequence);
                    // The task runs on this worker thread; if it throws, the catch below logs it
                    // and no listener is told about this command.
                    command.task.run();
                    AntsLog.d("AntsGalleryMessageController", (command.foreground ? "Foreground" : "Background") + " Command '" + command.tag + "' completed");
                    it = getListenersWith(command.listener).iterator();
                    while (it.hasNext()) {
                        ((MessageListener) it.next()).onIdleChanged(commandQueue.isEmpty());
                    }
                }
            } catch (Exception e) {
                AntsLog.d("AntsGalleryMessageController", "Error running command '" + tag + "'" + e);
            }
        }
    }

    /**
     * submit always marks commands as foreground, so tasks submitted through it run in submission
     * order.
     */
    static class Command implements Comparable<Command> {
        public Runnable task;
        public MessageListener listener;
        public String tag;
        boolean foreground;
        int sequence = sequenceCounter.getAndIncrement();

        Command() {
        }

        @Override
        public int compareTo(Command command) {
            if (command.foreground && !foreground) {
                return 1;
            }
            if (command.foreground || !foreground) {
                return sequence - command.sequence;
            }
            return -1;
        }
    }
}
