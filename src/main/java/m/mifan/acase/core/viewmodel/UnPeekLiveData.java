package m.mifan.acase.core.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * A MutableLiveData that does not replay: an observer added later does not get the value set
 * before it came, only the values set after.
 */
public class UnPeekLiveData<T> extends MutableLiveData<T> {
    private int version = 0;

    @Override
    public void setValue(T value) {
        version++;
        super.setValue(value);
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        final int start = version;
        super.observe(owner, value -> {
            if (version > start) observer.onChanged(value);
        });
    }
}
