/*
 * Shared base for command endpoints: it holds the command service, TCP server and queue, and
 * filters incoming commands down to one CommandSocksTarget before handing them to processCommand.
 * start registers the filtering listener and then calls onStart; stop calls onStop and then
 * removes it. A closed notification from the command service triggers stop.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandCode;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.threading.NamedQueue;

/**
 * This class is used by SocksProxy and SocksService to process commands given by the
 * {@link EventDrivenCommandService}
 */
@Log(tag = "SocksBase")
public abstract class SocksBase {

    protected final EventDrivenCommandService mCommandService;

    protected final TcpServer mTcpServer;

    protected final NamedQueue mQueue;

    private final CommandSocksTarget mTarget;

    /**
     * Drops any command whose target differs from the one given to the constructor or that fails
     * isValidCommand; only the rest reach the subclass.
     */
    private final EventDrivenCommandService.EventDrivenCommandServiceListener mCommandServiceListener = new EventDrivenCommandService.EventDrivenCommandServiceListener() {

        @Override
        public void process(Command command) {
            if (command.getTarget() == mTarget && isValidCommand(command)) {
                processCommand(command);
            }
        }

        @Override
        public void closed() {
            // Goes through stop so the subclass hook runs and this listener is removed.
            SocksBase.this.stop();
        }
    };

    protected abstract void processCommand(Command command);

    protected SocksBase(NamedQueue queue,
                        EventDrivenCommandService commandService, TcpServer tcpServer,
                        CommandSocksTarget commandTargetFilter) {
        mCommandService = commandService;
        mTcpServer = tcpServer;
        mQueue = queue;
        mTarget = commandTargetFilter;
    }

    public final void start(CommunicationDevice communicationDevice) {
        // The listener is added before onStart, so commands can arrive while the subclass is still
        // starting.
        mCommandService.addListener(mCommandServiceListener);
        onStart(communicationDevice);
    }

    protected abstract void onStart(CommunicationDevice communicationDevice);

    public final void stop() {
        onStop();
        mCommandService.removeListener(mCommandServiceListener);
    }

    protected abstract void onStop();

    /**
     * Checks the channel id and the command code of a command
     *
     * @param command
     *            command.
     * @return True to signal command is valid.
     */
    protected boolean isValidCommand(Command command) {
        // A command passes when its channel id is -1 or higher and CommandCode.isValid accepts its
        // code; channel -1 passes, -2 fails.
        boolean isValid = true;

        if (isValid && command.getChannelId() >= -1) {
            isValid = true;
        } else {
            isValid = false;
        }
        if (isValid && CommandCode.isValid(command.getCommandCode())) {
            isValid = true;
        } else {
            isValid = false;
        }
        return isValid;
    }

}
