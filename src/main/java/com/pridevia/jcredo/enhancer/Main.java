package com.pridevia.jcredo.enhancer;

import com.pridevia.cmdline.Action;
import com.pridevia.cmdline.ActionDispatcher;
import com.pridevia.cmdline.ActionXmlParser;
import com.pridevia.cmdline.CommandLineParser;
import com.pridevia.jcredo.enhancer.model.EnhancerConfiguration;

import java.io.InputStream;
import java.util.Map;

/**
 * Main class for the enhancer front-end.
 * The front-end is based on the cmdline package.
 */
public class Main {
    private final String[] args;
    private final EnhancerConfiguration configuration;
    private boolean failed;

    /**
     * Main constructor for the class.
     * @param args the arguments for the constructor.
     */
    public Main(String[] args) {
        super();
        // The array is kept as passed, without a copy.
        this.args = getArgs(args);
        this.configuration = new EnhancerConfiguration();
    }

    /**
     * Main method for the enhancer app.
     * @param args the application arguments.
     */
    public static final void main(String[] args) {
        Main main = new Main(args);
        main.start();
        if (main.failed) {
            System.exit(1);
        }
    }

    /**
     * Retrieves the arguments passed to the application.
     * @param args the appls arguments.
     * @return the arguments, unchanged.
     */
    private static final String[] getArgs(String[] args) {
        return (args);
    }

    /**
     * Main method for executing the enhancement.
     */
    public final void start() {
        // Any exception during setup or enhancement is printed and swallowed, so start
        // returns normally even on failure; main then exits with a failure status.
        try {
            // initialize properties
            PropUtil.getProperties();
    
            // get commands for option parsing
            ActionXmlParser parser = new ActionXmlParser();
            InputStream in = PropUtil.getInputStream("enhancercmds.xml");
            Map commands = parser.parse(in);
            in.close();
    
            // register this class as action handler for the command line arguments
            ActionDispatcher.registerAll(configuration, commands);
    
            // proper action handler
            ActionDispatcher.register(configuration, Action.DEFAULT_ACTION);
    
            try {
                // Set before parsing, so an option handled during parsing can override it.
                configuration.setVerify(false);
                new CommandLineParser(args, commands);
                // applies the class path option (-u) to the source path
                configuration.configure();
    
                // execute the enhancement
                configuration.execute();
            } finally {
                // unregister the command line handler.
                ActionDispatcher.unregisterHandler(configuration);
            }
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
        }
    }
}
