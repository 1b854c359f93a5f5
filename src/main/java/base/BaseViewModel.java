package base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import app.device.CaseManager2;
import app.device.ChipType;
import app.device.NetworkUtilsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import m.mifan.acase.core.Case;
import m.mifan.acase.core.viewmodel.LifecycleViewModel;

/**
 * Base of the screen view models: a main-thread scope that lives until the owner is destroyed (a
 * failed child does not cancel the others), and the case CaseManager2 holds now. Written in Java
 * because subclasses use both the getScope()/getCase() and the scope/case forms.
 */
public class BaseViewModel extends LifecycleViewModel {
    private final CoroutineScope scope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));

    public BaseViewModel(@NonNull LifecycleOwner lifecycleOwner, @NonNull Context context) {
        super(lifecycleOwner, context);
    }

    @NonNull
    public CoroutineScope getScope() {
        return scope;
    }

    @NonNull
    public Case getCase() {
        return CaseManager2.INSTANCE.getCurrentCase();
    }

    public void setActiveCase(@NonNull ChipType chip) {
        CaseManager2.INSTANCE.setChip(chip);
    }

    /** The camera family the phone's Wi-Fi gateway belongs to; None when it is no camera's. */
    @NonNull
    public ChipType isConnectionTargetWifi() {
        String ip = NetworkUtilsKt.getWifiGatewayIp(getContext(), true);
        return CaseManager2.INSTANCE.detectChip(ip == null ? "" : ip);
    }

    @Override
    public void release() {
        super.release();
        CoroutineScopeKt.cancel(scope, null);
    }
}
