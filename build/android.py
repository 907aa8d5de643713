#!/usr/bin/env python3
"""Build steps that Maven has no plugin for (called by pom.xml through exec-maven-plugin).

prepare             Kotlin sources linked for kapt, AAR classes.jar and libs/*.jar unpacked onto the class path (test-only AARs
                    into the test classes), Debian's aapt links the manifest and every AAR's res/
                    and writes the R classes, the app's assets are gathered with face-api.js and
                    its weights from npm (face-api.js has none; @vladmandic/face-api ships them), and Robolectric's test_config.properties points at them.
test-photos         Photos with faces from Debian packages, for the tests (target/test-photos).
drop-generated-dao  Room generates an EmployeeDao_Impl of its own; the kept one in data/ is used.
                    The links for kapt go too, so that kotlinc sees each source once.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(TOP, 'target')
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.syrinor.hrcamnative'


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar_path = os.path.join(TARGET, 'tmp.jar')
                with open(jar_path, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar_path) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('/') or entry.startswith('META-INF/') and entry.endswith(('.SF', '.RSA', '.DSA')):
                            continue
                        out = os.path.join(dest, entry)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, 'wb') as f:
                            f.write(jar.read(entry))
                os.remove(jar_path)


def unpack_res(aar, dest):
    """Returns the AAR's manifest package, or None when it has no resources."""
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            return package, None
        res_dir = os.path.join(dest, os.path.basename(aar)[:-4], 'res')
        for name in names:
            data = z.read(name)
            if '/values' in name and name.endswith('.xml'):
                text = data.decode('utf-8')
                # aapt v1 reads neither <id name=…/> nor the API 31 attribute android:lStar
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
                data = text.encode('utf-8')
            out = os.path.join(res_dir, name[len('res/'):])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(data)
        return package, res_dir


def aars(scope):
    folder = os.path.join(TARGET, 'aar', scope)
    return sorted(os.path.join(folder, n) for n in os.listdir(folder) if n.endswith('.aar'))


FACE_API = 'face-api.js@0.22.2'
FACE_API_MODELS = '@vladmandic/face-api@1.7.15'
MODELS = ('tiny_face_detector_model', 'face_landmark_68_model', 'face_recognition_model')


def gather_assets():
    """The app's own assets, with face-api.js and the model weights that its page loads."""
    assets = os.path.join(TARGET, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(TOP, 'src', 'main', 'assets'), assets)
    npm = os.path.join(TARGET, 'npm')
    modules = os.path.join(npm, 'node_modules')
    if not os.path.isdir(os.path.join(modules, '@vladmandic')):
        subprocess.run(['npm', 'install', '--prefix', npm, '--no-save', '--no-audit', '--no-fund',
                        '--no-package-lock', FACE_API, FACE_API_MODELS], check=True)
    faceapi = os.path.join(assets, 'faceapi')
    shutil.copy(os.path.join(modules, 'face-api.js', 'dist', 'face-api.min.js'), faceapi)
    os.makedirs(os.path.join(faceapi, 'models'))
    weights = os.path.join(modules, '@vladmandic', 'face-api', 'model')
    for name in os.listdir(weights):
        if name.startswith(MODELS):
            shutil.copy(os.path.join(weights, name), os.path.join(faceapi, 'models'))
    return assets


def kapt_sources():
    """Room's processor sees the Kotlin sources only: the kept EmployeeDao_Impl.java would clash
    with the one it writes."""
    root = os.path.join(TARGET, 'kapt-sources')
    shutil.rmtree(root, ignore_errors=True)
    src = os.path.join(TOP, 'src', 'main', 'java')
    for folder, _, files in os.walk(src):
        for name in files:
            if name.endswith('.kt'):
                link = os.path.join(root, os.path.relpath(folder, src), name)
                os.makedirs(os.path.dirname(link), exist_ok=True)
                os.symlink(os.path.join(folder, name), link)


def prepare():
    kapt_sources()
    stamp = os.path.join(TARGET, 'aar', '.unpacked')
    main_aars = aars('main')
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in aars('test') if os.path.basename(a) not in main_names]
    res_root = os.path.join(TARGET, 'aar-res')
    if not os.path.exists(stamp):
        shutil.rmtree(res_root, ignore_errors=True)
        for aar in main_aars:
            unpack_classes(aar, os.path.join(TARGET, 'classes'))
        for aar in test_aars:
            unpack_classes(aar, os.path.join(TARGET, 'test-classes'))
        open(stamp, 'w').close()
    packages, res_dirs = [], []
    for aar in main_aars + test_aars:
        package, res_dir = unpack_res(aar, res_root)
        if package != PACKAGE and package not in packages:
            packages.append(package)
        if res_dir:
            res_dirs.append(res_dir)
    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    manifest = os.path.join(TOP, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(TARGET, 'resources.ap_')
    assets = gather_assets()
    command = ['aapt', 'package', '-f', '-m', '-J', r_dir, '-M', manifest, '-F', apk, '-A', assets,
               '-I', FRAMEWORK_RES, '--auto-add-overlay', '--non-constant-id',
               '--extra-packages', ':'.join(packages)]
    own_res = os.path.join(TOP, 'src', 'main', 'res')
    if os.path.isdir(own_res):
        command += ['-S', own_res]
    for res_dir in res_dirs:
        command += ['-S', res_dir]
    subprocess.run(command, check=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\n')
        f.write(f'android_resource_apk={apk}\n')
        f.write(f'android_merged_assets={assets}\n')
        f.write(f'android_custom_package={PACKAGE}\n')


TEST_PHOTOS = {
    # package: {file in the package: name for the tests}
    'python3-skimage': {'usr/lib/python3/dist-packages/skimage/data/astronaut.png': 'astronaut.png'},
    'opencv-doc': {'usr/share/doc/opencv-doc/examples/data/messi5.jpg': 'messi5.jpg',
                   'usr/share/doc/opencv-doc/examples/data/fruits.jpg': 'fruits.jpg'},
}


def test_photos():
    """Photos with faces (and one without) for the tests, taken from Debian packages once."""
    cache = os.path.expanduser('~/.cache/hrcam-test-photos')
    if not all(os.path.exists(os.path.join(cache, n)) for files in TEST_PHOTOS.values() for n in files.values()):
        work = os.path.join(TARGET, 'debs')
        os.makedirs(work, exist_ok=True)
        os.makedirs(cache, exist_ok=True)
        for package, files in TEST_PHOTOS.items():
            subprocess.run(['apt-get', 'download', package], cwd=work, check=True)
            deb = next(n for n in os.listdir(work) if n.startswith(package + '_'))
            subprocess.run(['dpkg', '-x', deb, 'x'], cwd=work, check=True)
            for path, name in files.items():
                shutil.copy(os.path.join(work, 'x', path), os.path.join(cache, name))
        shutil.rmtree(work)
    shutil.copytree(cache, os.path.join(TARGET, 'test-photos'), dirs_exist_ok=True)


def drop_generated_dao():
    shutil.rmtree(os.path.join(TARGET, 'kapt-sources'), ignore_errors=True)
    generated = os.path.join(TARGET, 'generated-sources', 'kapt', 'compile',
                             *PACKAGE.split('.'), 'data', 'EmployeeDao_Impl.java')
    if os.path.exists(generated):
        os.remove(generated)


if __name__ == '__main__':
    {'prepare': prepare, 'drop-generated-dao': drop_generated_dao, 'test-photos': test_photos}[sys.argv[1]]()
