package com.daldanex.jacobe;

import hudson.util.ArgumentListBuilder;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * <p>
 * Goal which runs the Jacobe executable.
 * 
 * @goal optimize
 */
public class JacobeMojo extends AbstractMojo {
    /**
     * Logger instance.
     */
    protected final static Logger LOG = Logger.getLogger(JacobeMojo.class.getName());

    /**
     * The exit value expected from the Jacobe invocation.
     */
    private static final int DEFAULT_EXIT_VALUE = 1;

    /**
     * The path to the Jacobe executable to use.
     * 
     * @parameter
     */
    private File jacobeExecutable;

    /**
     * Jacobe rules to enable. A '--' prefix is added to each rule that lacks one. Rules are passed in the given order.
     * 
     * @parameter
     */
    private String[] rules;

    /**
     * The configuration file.
     * 
     * @parameter
     */
    private File configurationFile;

    /**
     * Comparison threshold; passed only when not negative.
     * 
     * @parameter
     */
    private Float comparisonThreshold;

    /**
     * Header file passed with the -header option.
     * 
     * @parameter
     */
    private File headerFile;

    /**
     * Value of the -javadoc option.
     * 
     * @parameter
     */
    private String javadoc;

    /**
     * Whether to pass the -noassert option.
     * 
     * @parameter
     */
    private Boolean noAssert;

    /**
     * Whether to pass the -noenum option.
     * 
     * @parameter
     */
    private Boolean noEnum;

    /**
     * Do not create a backup of the original file.
     * 
     * @parameter
     */
    private Boolean noBackup;

    /**
     * Overwrite the output file if it exists.
     * 
     * @parameter
     */
    private Boolean overwrite;

    /**
     * Extension for the output file.
     * 
     * @parameter
     */
    private String outputExtension;

    /**
     * The input passed to Jacobe.
     * 
     * @parameter
     */
    private String input;

    /**
     * Executes the goal.
     * 
     * @throws MojoExecutionException MojoExecutionException
     * @throws MojoFailureException MojoFailureException
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        ArgumentListBuilder args = new ArgumentListBuilder();

        buildArgumentList(args);

        String command = args.toStringWithQuote();
        LOG.log(Level.INFO, "Jacobe command: " + command);

        // Stays INVALID_EXITVALUE when execute throws, so the checks below count any thrown
        // exception as a failure.
        int exitValue = Executor.INVALID_EXITVALUE;
        // Arguments are joined into one quoted string and split again here, so an argument
        // containing spaces depends on that quoting to stay a single token.
        CommandLine commandLine = CommandLine.parse(command);
        DefaultExecutor executor = new DefaultExecutor();
        // Kills Jacobe after 60000 ms (60 seconds); the killed process does not return the
        // expected exit value, so the goal fails.
        ExecuteWatchdog watchDog = new ExecuteWatchdog(60000);
        executor.setWatchdog(watchDog);
        // Pumps the process output and error streams into this JVM's standard streams.
        PumpStreamHandler streamHandler = new PumpStreamHandler();
        executor.setStreamHandler(streamHandler);
        // Destroys the Jacobe process if the JVM shuts down while it is still running.
        ShutdownHookProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();
        executor.setProcessDestroyer(processDestroyer);

        // Set expected exit value to DEFAULT_EXIT_VALUE. If the process returns a different value the 'execute' method
        // throws an exception.
        executor.setExitValue(DEFAULT_EXIT_VALUE);

        try {
            exitValue = executor.execute(commandLine);
            LOG.log(Level.INFO, "Jacobe process exit value: " + exitValue);
        } catch (ExecuteException ee) {
            // exitValue was never assigned when execute threw, so this is always true and the
            // exception is logged before the finally block fails the goal.
            if (executor.isFailure(exitValue)) {
                LOG.log(Level.WARNING, ee.getMessage(), ee);
            }
        } catch (IOException ioe) {
            if (executor.isFailure(exitValue)) {
                LOG.log(Level.WARNING, ioe.getMessage(), ioe);
            }
        } finally {
            // True only if the process did not finish with exit value 1. The exception thrown here
            // replaces any exception already caught above.
            if (executor.isFailure(exitValue)) {
                String message = "Failed invoking jacobe executable with given arguments. Check the execution log for details.";
                LOG.log(Level.SEVERE, message);
                throw new MojoExecutionException(message);
            }
        }

    }

    /**
     * Builds the argument list.
     * 
     * @param args the argument list
     */
    protected void buildArgumentList(ArgumentListBuilder args) {
        // The executable comes first, then the options, and the input always comes last.
        args.add(jacobeExecutable);
        addRulesArgument(args);
        addConfigurationFileArgument(args);
        addComparisonThresholdArgument(args);
        addHeaderFileArgument(args);
        addJavadocArgument(args);
        addNoAssertArgument(args);
        addNoEnumArgument(args);
        addNoBackupArgument(args);
        addOverwriteArgument(args);
        addOutputExtensionArgument(args);
        addInputArgument(args);
    }

    private void addRulesArgument(ArgumentListBuilder args) {
        if (rules != null) {
            for (String rule : rules) {
                // "foo" becomes "--foo", and "--foo" is passed unchanged. A null element throws a
                // NullPointerException.
                if (!rule.startsWith("--")) {
                    rule = "--" + rule;
                }
                args.add(rule);
            }
        }
    }

    private void addConfigurationFileArgument(ArgumentListBuilder args) {
        if (configurationFile != null) {
            args.add("-cfg=" + configurationFile.toString());
        }
    }

    private void addComparisonThresholdArgument(ArgumentListBuilder args) {
        // Negative values and NaN are skipped because NaN >= 0 is false; 0.5 gives "-cmpth=0.5".
        if (comparisonThreshold != null && comparisonThreshold >= 0) {
            args.add("-cmpth=" + comparisonThreshold.toString());
        }
    }

    private void addHeaderFileArgument(ArgumentListBuilder args) {
        if (headerFile != null) {
            args.add("-header=" + headerFile.toString());
        }
    }

    private void addJavadocArgument(ArgumentListBuilder args) {
        if (javadoc != null) {
            args.add("-javadoc=" + javadoc);
        }
    }

    private void addNoAssertArgument(ArgumentListBuilder args) {
        // A null Boolean counts as false for this flag and the other flags.
        if (noAssert != null && noAssert) {
            args.add("-noassert");
        }
    }

    private void addNoEnumArgument(ArgumentListBuilder args) {
        if (noEnum != null && noEnum) {
            args.add("-noenum");
        }
    }

    private void addNoBackupArgument(ArgumentListBuilder args) {
        if (noBackup != null && noBackup) {
            args.add("-nobackup");
        }
    }

    private void addOverwriteArgument(ArgumentListBuilder args) {
        if (overwrite != null && overwrite) {
            args.add("-overwrite");
        }
    }

    private void addOutputExtensionArgument(ArgumentListBuilder args) {
        if (outputExtension != null) {
            args.add("-outext=" + outputExtension);
        }
    }

    private void addInputArgument(ArgumentListBuilder args) {
        if (input != null) {
            args.add(input);
        }
    }
}
