// The face scanner page: face-api.js 0.22.2 with the tiny face detector, 68-point landmarks and the
// recognition net from ./models. It speaks FaceApiProtocol with the app: commands arrive through
// window.HrCamScanner.receive(json), events leave through HrCamNative.postMessage(json).
(function () {
  'use strict';
  var MODELS = 'models';
  var MATCH_THRESHOLD = 0.5;   // largest euclidean distance that still counts as the same person
  var MIN_COVERAGE = 0.15;     // the face must take this share of the frame's width or height
  var MOTION_SHARE = 0.08;     // a centre that moves more than this share of the frame is motion
  var SCAN_INTERVAL_MS = 200;
  var detector = new faceapi.TinyFaceDetectorOptions({ inputSize: 320, scoreThreshold: 0.5 });
  // Enrollment photos are larger and the face may be a small part of them.
  var photoDetector = new faceapi.TinyFaceDetectorOptions({ inputSize: 608, scoreThreshold: 0.4 });
  var video = document.getElementById('camera');
  var enrolled = [];           // [{ employeeId, descriptor: Float32Array }]
  var generation = null;       // the session being scanned, null when stopped
  var stream = null;
  var timer = null;
  var lastCentre = null;
  var busy = false;

  function post(message) {
    message.v = 1;
    window.HrCamNative.postMessage(JSON.stringify(message));
  }

  function loadImage(dataUrl) {
    return new Promise(function (resolve, reject) {
      var image = new Image();
      image.onload = function () { resolve(image); };
      image.onerror = function () { reject(new Error('photo_unavailable')); };
      image.src = dataUrl;
    });
  }

  function enrollPhoto(command) {
    var reply = { employeeId: command.employeeId, sourceVersion: command.sourceVersion };
    return loadImage(command.photoDataUrl).then(function (image) {
      return faceapi.detectSingleFace(image, photoDetector).withFaceLandmarks().withFaceDescriptor().then(function (result) {
        if (!result) return post(Object.assign({ type: 'enrollmentFailed', reason: 'face_not_found' }, reply));
        var descriptor = Array.prototype.slice.call(result.descriptor);
        if (descriptor.length !== 128 || !descriptor.every(isFinite)) {
          return post(Object.assign({ type: 'enrollmentFailed', reason: 'descriptor_failed' }, reply));
        }
        post(Object.assign({ type: 'enrollmentReady', descriptor: descriptor }, reply));
      }, function () {
        post(Object.assign({ type: 'enrollmentFailed', reason: 'descriptor_failed' }, reply));
      });
    }, function () {
      post(Object.assign({ type: 'enrollmentFailed', reason: 'photo_unavailable' }, reply));
    });
  }

  function frameDataUrl() {
    var canvas = document.createElement('canvas');
    canvas.width = video.videoWidth;
    canvas.height = video.videoHeight;
    canvas.getContext('2d').drawImage(video, 0, 0);
    return canvas.toDataURL('image/jpeg', 0.8);
  }

  function bestMatch(descriptor) {
    var best = null;
    enrolled.forEach(function (person) {
      var distance = faceapi.euclideanDistance(descriptor, person.descriptor);
      if (!best || distance < best.distance) best = { employeeId: person.employeeId, distance: distance };
    });
    return best && best.distance < MATCH_THRESHOLD ? best : null;
  }

  function scanOnce() {
    if (generation === null || busy || video.readyState < 2 || !video.videoWidth) return;
    var session = generation;
    busy = true;
    faceapi.detectSingleFace(video, detector).withFaceLandmarks().withFaceDescriptor().then(function (result) {
      if (session !== generation) return;
      if (!result) {
        lastCentre = null;
        return post({ type: 'noFace', generation: session });
      }
      var box = result.detection.box;
      var coverage = Math.min(1, Math.max(box.width / video.videoWidth, box.height / video.videoHeight));
      if (coverage < MIN_COVERAGE) return post({ type: 'tooFar', coverage: coverage, generation: session });
      var centre = { x: (box.x + box.width / 2) / video.videoWidth, y: (box.y + box.height / 2) / video.videoHeight };
      var moved = lastCentre && Math.hypot(centre.x - lastCentre.x, centre.y - lastCentre.y) > MOTION_SHARE;
      lastCentre = centre;
      if (moved) return post({ type: 'motion', generation: session });
      var match = bestMatch(result.descriptor);
      if (!match) return post({ type: 'scanning', generation: session });
      // One recognition a session: the app starts scanning again when it has recorded the mark.
      generation = null;
      post({ type: 'recognized', employeeId: match.employeeId, distance: match.distance, generation: session, frameDataUrl: frameDataUrl() });
    }, function (error) {
      post({ type: 'recoverableError', code: 'detection_failed', message: String(error), generation: session });
    }).then(function () { busy = false; });
  }

  function start(command) {
    generation = command.generation;
    lastCentre = null;
    if (timer === null) timer = setInterval(scanOnce, SCAN_INTERVAL_MS);
    if (stream) return;
    navigator.mediaDevices.getUserMedia({ video: { facingMode: 'user' }, audio: false }).then(function (media) {
      stream = media;
      video.srcObject = media;
    }, function (error) {
      post({ type: 'recoverableError', code: 'camera_unavailable', message: String(error), generation: command.generation });
    });
  }

  function stop() {
    generation = null;
    if (timer !== null) clearInterval(timer);
    timer = null;
    if (stream) stream.getTracks().forEach(function (track) { track.stop(); });
    stream = null;
    video.srcObject = null;
  }

  window.HrCamScanner = {
    receive: function (json) {
      var command = JSON.parse(json);
      if (command.v !== 1) return;
      switch (command.type) {
        case 'start': return start(command);
        case 'stop': return stop();
        case 'replaceEnrollment':
          enrolled = command.descriptors.map(function (d) {
            return { employeeId: d.employeeId, descriptor: new Float32Array(d.descriptor) };
          });
          return;
        case 'enrollPhoto': return enrollPhoto(command);
      }
    }
  };

  Promise.all([
    faceapi.nets.tinyFaceDetector.loadFromUri(MODELS),
    faceapi.nets.faceLandmark68Net.loadFromUri(MODELS),
    faceapi.nets.faceRecognitionNet.loadFromUri(MODELS)
  ]).then(function () {
    post({ type: 'modelsReady' });
  }, function (error) {
    post({ type: 'fatalError', code: 'models_unavailable', message: String(error) });
  });
})();
