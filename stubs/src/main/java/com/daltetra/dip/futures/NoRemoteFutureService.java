// Stand-in for the platform's local future service: every job runs in this JVM, none is delegated elsewhere.
package com.daltetra.dip.futures;

import org.springframework.stereotype.Service;

@Service
public class NoRemoteFutureService extends FutureServiceBase {
}
