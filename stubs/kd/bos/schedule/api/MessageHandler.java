// Stand-in for the platform's job message handler: a task may hand back one to receive messages
// while it runs. The in-process scheduler sends none.
package kd.bos.schedule.api;

public interface MessageHandler {
}
