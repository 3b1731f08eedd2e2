/*
 * Hadoop factory hook that answers each request for a path output committer with a new Committer
 * bound to the given output path and task attempt context.
 */
package io.proton.commit;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitterFactory;

public class CommitterFactory extends PathOutputCommitterFactory {
    @Override
    public PathOutputCommitter createOutputCommitter(Path outputPath, TaskAttemptContext context)
            throws IOException {
        // A fresh instance is made on every call, and the factory keeps no state between calls.
        return new Committer(outputPath, context);
    }
}
