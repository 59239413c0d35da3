package com.singular.hijack;
