/*
 * Lists a folder's children for OneDrive for Business as an Observable that emits one complete
 * list. Each subscription pages through the children ordered by name. The next page is asked for
 * with a name filter built from the last item of the previous page rather than by following the
 * next link. Each DriveItem is mapped to a StorageItem through the base class, then the list is
 * emitted followed by completion. Cancellation ends the stream with the CancelledException as
 * its onError; other failures go to onError too.
 */
package com.zenrodor.java.onedrive2;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.f.e.l.model.DriveItem;
import com.zenrodor.java.f.e.l.model.DriveItemCollection;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import lombok.val;

import java.util.ArrayList;
import java.util.List;

public class OneDriveBusinessItemProvider extends OneDriveStorageOperator {

    /**
     * Jackson creator for restoring the provider with its account and base URL; the business
     * account passes its service endpoint URI here.
     */
    @JsonCreator
    public OneDriveBusinessItemProvider(@JsonProperty("authenticator") OneDriveAccountBase authenticator, @JsonProperty("baseUrl") String baseUrl) {

        super(authenticator, baseUrl);
    }

    @Override
    public String getRootName() {

        return "OneDrive for Business";
    }

    @Override
    public Observable<List<StorageItem>> listFiles(final String identifier, final CancelToken cancelToken) {

        return Observable.create(new ObservableOnSubscribe<List<StorageItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<StorageItem>> emitter) {

                try {
                    final List<StorageItem> result = new ArrayList<StorageItem>();

                    // The loop always runs at least once; each pass fetches one page and decides
                    // whether another follows.
                    boolean hasNextPage = true;
                    String filterNextPageLastName = null;

                    while (hasNextPage) {
                        HttpUrl2 url = OneDriveBusinessItemProvider.this
                                .getApiEndpoint()
                                .addPathSegments("drives")
                                .addPathSegments(OneDriveBusinessItemProvider.this.extractDriveId(identifier))
                                .addPathSegments("items")
                                .addPathSegments(OneDriveBusinessItemProvider.this.extractItemId(identifier))
                                .addPathSegments("children")
                                .addQueryParameter("orderby", "name asc");

                        // From the second page on, only names after the last one seen are
                        // requested, e.g. after a page ending in "m.txt" the query adds the filter
                        // "name gt 'm.txt'".
                        if (filterNextPageLastName != null) {
                            url = url.addQueryParameter("filter", new StringBuilder("name gt '").append(filterNextPageLastName.replace("'", "''")).append("'").toString());
                        }

                        val request = new HttpRequest(HttpMethod.GET, url);
                        OneDriveBusinessItemProvider.this.getAuthenticator().authorizeRequest(request);

                        val response = OneDriveBusinessItemProvider.this.execute(request, cancelToken);
                        // Error replies are checked before the body is parsed.
                        OneDriveBusinessItemProvider.this.handleGetChildrenError(response);
                        final ResponseBody body = (ResponseBody) response.getBody();
                        final DriveItemCollection children = JsonMapper.JsonSerializer.read(body.getContentString(), DriveItemCollection.class);

                        // Another page is fetched only when this page had items and a non-empty
                        // next link; an empty page ends the loop even if a link is present.
                        hasNextPage = false;
                        if (children != null && children.getValue() != null && children.getValue().length > 0 && !Localization.isNullOrEmpty(children.getNextLink())) {
                            // next page control
                            hasNextPage = true;
                            // The last item's name is the cursor, which depends on the ascending
                            // name order requested above.
                            filterNextPageLastName = children.getValue()[children.getValue().length - 1].getName();
                        }

                        if (children.getValue() != null) {
                            for (final DriveItem item : children.getValue()) {
                                // Cancellation is checked before each item is mapped, so a cancel
                                // stops the listing partway through a page.
                                cancelToken.throwIfCancelled();
                                final StorageItem storageItem = OneDriveBusinessItemProvider.this.mapToItem(item, identifier);
                                // Null results from mapToItem are skipped.
                                if (storageItem != null) {
                                    result.add(storageItem);
                                }
                            }
                        }
                    }

                    // The list gathered across all pages is emitted once, followed by completion.
                    emitter.onNext(result);
                    emitter.onComplete();
                } catch (final CancelledException e) {
                    // cancelled: the cancellation is the error
                    emitter.onError(e);
                } catch (final Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }
}
