package com.qualcomm.qti.cne;

public final class R {
}
