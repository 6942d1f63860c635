// Stand-in for the framework's io.bitzmart.node.RequireConfigEntriesTask: loads named config entries from the node server.
package io.bitzmart.node;

import io.bitzmart.util.Callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RequireConfigEntriesTask extends NodeTask<Map<String, String>> {
    private final Callback<Collection<String>> mNamesBuilder;
    private final List<String> mNames = new ArrayList<>();

    /** namesBuilder adds the names of the entries wanted. */
    public RequireConfigEntriesTask(NodeApplication<?, ?> application, LocalNode node, Callback<Collection<String>> namesBuilder) {
        super(application, node);
        mNamesBuilder = namesBuilder;
    }

    @Override
    protected void doExecute() {
        mNames.clear();
        mNamesBuilder.call(mNames);
        super.doExecute();
    }

    @Override
    Map<String, String> call(NodeClient client) throws Throwable {
        return client.getConfigEntries(mNames);
    }

    /** Hands the entries that exist (name to JSON text) to the local node. */
    @Override
    void onResult(Map<String, String> entries) {
        mNode.onRequiredConfigEntriesLoaded(entries);
    }
}
