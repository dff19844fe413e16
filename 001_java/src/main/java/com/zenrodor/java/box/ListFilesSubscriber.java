package com.zenrodor.java.box;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.providers.box.model.BoxItem;
import com.zenrodor.java.storage.providers.box.model.ItemList;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.request.HttpUrl2;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ListFilesSubscriber implements ObservableOnSubscribe {

    /**
     * Service instance which is used to fetch the given folder
     */
    private final BoxStorageOperator operator;

    /**
     * Identifier of the folder which should be fetched
     */
    private final String folderId;

    /**
     * Cancellation context which can be used to abort the fetching from subscription
     */
    private final CancelToken context;

    /**
     * Creates a new {@link ListFilesSubscriber} instance
     *
     * @param operator box operator instance which is used to fetch the given folder
     * @param folderId identifier of the folder which should be fetched
     * @param context  cancellation context which can be used to abort fetching from subscription
     */
    private ListFilesSubscriber(BoxStorageOperator operator, String folderId, CancelToken context) {
        this.operator = operator;
        this.folderId = folderId;
        this.context = context;
    }

    /**
     * Connector method between provider specific output and internal representation
     *
     * @param emitter internal emitter instance which should be used to submit retrieved data to the consumer
     */
    @Override
    public final void subscribe(ObservableEmitter emitter) {
        try {
            // fetch all entries from provider
            int limit = 1000; // page size of a single request
            int currentOffset = 0;
            List<BoxItem> boxItems = new ArrayList<>();
            ItemList result;
            do {
                // create the request url
                HttpUrl2 apiUrl = BoxStorageOperator.getApiUrl().addPathSegment("folders").addPathSegment(this.folderId).addPathSegment("items")
                        // set pagination configuration
                        .addQueryParameter("limit", String.valueOf(limit))
                        .addQueryParameter("offset", String.valueOf(currentOffset))
                        // set fields which should be fetched
                        .addQueryParameter("fields", "name,created_at,modified_at,size,content_created_at,content_modified_at");

                // create and send request
                HttpRequest request = new HttpRequest(HttpMethod.GET, apiUrl);
                operator.getAuthenticator().authenticate(request);
                HttpResponse response = operator.execute(request, context);

                // deserialize response and collect the entries
                operator.checkFolderResponse(response);
                String json = ((ResponseBody) response.getContent()).getText();
                result = JsonMapper.INSTANCE.read(json, ItemList.class);
                if(result.getEntries() != null) {
                    Collections.addAll(boxItems, result.getEntries());
                }

                currentOffset += limit;

            } while (currentOffset < result.getTotalCount());
            
            // convert from Box model to internal module model
            List<StorageItem> storageItems = new ArrayList<>();
            for (BoxItem item : boxItems) {
                this.context.throwIfCancelled();
                storageItems.add(operator.toStorageItem(item, this.folderId));
            }
            emitter.onNext(storageItems);
            emitter.onComplete();
        } catch (CancelledException cancelled) {
            // cancellation ends the listing without emitting anything
        } catch (Exception e) {
            // propagate exceptions to subscriber
            emitter.onError(e);
        }
    }

    /**
     * Creates a new instance of {@link ListFilesSubscriber}
     *
     * @param service  box service instance which is used to fetch the given folder
     * @param folderId identifier of the folder which should be fetched
     * @param context  cancellation context which can be used to abort the fetching from subscription
     * @return generated subscriber instance
     */
    public static ObservableOnSubscribe create(BoxStorageOperator service, String folderId, CancelToken context) {
        return new ListFilesSubscriber(service, folderId, context);
    }
}
