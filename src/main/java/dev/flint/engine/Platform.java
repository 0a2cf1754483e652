package dev.flint.engine;

import dev.flint.net.Network;
import dev.flint.vm.CompiledScript;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.audience.Audience;

/**
 * The thin adapter a platform implements so the shared engine can deliver
 * output, schedule tasks, bind platform commands/events, and reach players -
 * WITHOUT the engine ever touching platform classes.
 */
public interface Platform {

    /** A short tag naming the platform. */
    String name();

    /** The platform's data directory. */
    Path dataDir();

    // ---- output -----------------------------------------------------------
    void info(String message);
    /**
     * Output takes finished strings, so the engine formats its own messages and the platform only
     * decides where each severity level goes.
     */
    void warn(String message);
    void error(String message);

    // ---- scheduling -------------------------------------------------------
    /** Run {@code task} for {@code owner} after {@code delay}. */
    void later(Object owner, long delay, Runnable task);

    /** Run asynchronously. */
    void async(Runnable task);

    /** A repeating task; cancelled via {@link #cancelTask}. */
    Object repeat(long period, Runnable task);
    /**
     * Takes the handle returned by repeat(). Handles are plain Objects, so the engine can hold
     * platform task types without naming their classes.
     */
    void cancelTask(Object task);

    // ---- players ----------------------------------------------------------
    /** Broadcast target reaching everyone. */
    Audience everyone();

    // ---- events / commands / args ----------------------------------------
    /** Stop one platform event listener by its handle. */
    void cancelEvent(Object handle);

    /** Find a registrable event by its script name, or null. */
    EventSpec event(String scriptName);

    /** Every event this platform offers. */
    Collection<EventSpec> events();

    /** Register platform handlers for the given events. */
    void bindEvents(Collection<EventSpec> specs);

    /** Register script-defined commands with the platform's command system. */
    void bindCommands(List<BoundCommand> commands);

    /** Fetch a registered custom command arg type by name, or null. */
    ArgType argType(String name);

    /** All registered arg type names. */
    Collection<String> argTypes();
    // ---- inter-server messaging -------------------------------------------
    /** The connectivity client. */
    Network network();


    /** A platform-registered command + the script that handles it. */
    record BoundCommand(Script script, CompiledScript.CommandDef def) {}
}
