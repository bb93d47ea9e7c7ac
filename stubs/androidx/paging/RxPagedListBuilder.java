// Stand-in for paging-rxjava2's RxPagedListBuilder (no registry serves paging-rxjava2), over the
// served paging-common 2.1.2: an Observable of PagedLists from a DataSource.Factory. Each time the
// current DataSource is invalidated (for Room: its tables changed) a new DataSource is created and
// a new PagedList, starting near the last one's position, is emitted. Lists are built and pages
// fetched on the IO executor, and delivered on the main thread.
package androidx.paging;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

/**
 * Unlike paging-rxjava2's RxPagedListBuilder, this stub offers only the page-size constructor and
 * buildObservable: there is no Config constructor, setInitialLoadKey, setBoundaryCallback,
 * setFetchScheduler, setNotifyScheduler or buildFlowable, so the first list always starts from a
 * null key and lists are always fetched on the IO executor and delivered on the main thread.
 */
public final class RxPagedListBuilder<Key, Value> {
    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final PagedList.Config config;

    public RxPagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, int pageSize) {
        this.dataSourceFactory = dataSourceFactory;
        this.config = new PagedList.Config.Builder().setPageSize(pageSize).build();
    }

    public Observable<PagedList<Value>> buildObservable() {
        final Executor fetchExecutor = ArchTaskExecutor.getIOThreadExecutor();
        final Executor notifyExecutor = ArchTaskExecutor.getMainThreadExecutor();
        return Observable.create(new ObservableOnSubscribe<PagedList<Value>>() {
            @Override
            public void subscribe(final ObservableEmitter<PagedList<Value>> emitter) {
                new Pager(emitter, fetchExecutor, notifyExecutor).start();
            }
        }).subscribeOn(Schedulers.from(fetchExecutor)).observeOn(Schedulers.from(notifyExecutor));
    }

    private final class Pager implements DataSource.InvalidatedCallback, Runnable {
        private final ObservableEmitter<PagedList<Value>> emitter;
        private final Executor fetchExecutor;
        private final Executor notifyExecutor;
        private DataSource<Key, Value> dataSource;
        private PagedList<Value> list;

        Pager(ObservableEmitter<PagedList<Value>> emitter, Executor fetchExecutor, Executor notifyExecutor) {
            this.emitter = emitter;
            this.fetchExecutor = fetchExecutor;
            this.notifyExecutor = notifyExecutor;
        }

        void start() {
            emitter.setCancellable(() -> {
                synchronized (this) {
                    if (dataSource != null) {
                        dataSource.removeInvalidatedCallback(this);
                    }
                }
            });
            run();
        }

        @Override
        public void onInvalidated() {
            if (!emitter.isDisposed()) {
                fetchExecutor.execute(this);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            PagedList<Value> next;
            synchronized (this) {
                if (emitter.isDisposed()) {
                    return;
                }
                Key initialKey = list == null ? null : (Key) list.getLastKey();
                do {
                    if (dataSource != null) {
                        dataSource.removeInvalidatedCallback(this);
                    }
                    dataSource = dataSourceFactory.create();
                    dataSource.addInvalidatedCallback(this);
                    next = new PagedList.Builder<>(dataSource, config)
                            .setFetchExecutor(fetchExecutor)
                            .setNotifyExecutor(notifyExecutor)
                            .setInitialKey(initialKey)
                            .build();
                } while (next.isDetached());
                list = next;
            }
            emitter.onNext(next);
        }
    }
}
